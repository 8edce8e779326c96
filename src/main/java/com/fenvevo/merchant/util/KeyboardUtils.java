/*
 * Shows and hides the soft keyboard through InputMethodManager. The View-based variants wrap the
 * view in Utils.RunnableWithArgument, read it back with getArgument inside run, and post the
 * action to the view 50 ms later. The Context and IBinder variants act at once.
 */
package com.fenvevo.merchant.util;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {

    /**
     * Hiding needs a window token from an attached view. When nothing has focus, the first child
     * of the content frame supplies it. A null activity, a null view or a missing service makes
     * the call a no-op.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity != null) {
            View view = activity.getCurrentFocus();

            if (view == null) {
                view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            }
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (view != null && imm != null) {
                Utils.RunnableWithArgument<View> hideAction = new Utils.RunnableWithArgument<View>(view) {
                    @Override
                    public final void run() {
                        View view = getArgument();
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        // Clearing focus after hiding keeps the field from holding focus with no
                        // keyboard shown.
                        view.clearFocus();
                    }
                };
                // The hide runs on the view's thread at least 50 ms after this call returns, not
                // synchronously.
                view.postDelayed(hideAction, 50);
                return;
            }
        }
    }

    /**
     * Focus is requested before showSoftInput because the input method shows for the focused view.
     * Like hiding, this is posted with a 50 ms delay.
     */
    public static void showKeyboard(View view) {
        Utils.RunnableWithArgument<View> showAction = new Utils.RunnableWithArgument<View>(view) {
            @Override
            public final void run() {
                View view = getArgument();
                view.requestFocus();
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(view, 0);
                }
            }
        };
        view.postDelayed(showAction, 50);
    }

    /**
     * Acts immediately, with no null check on the service or the token.
     */
    public static void hideKeyboard(IBinder windowToken, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(windowToken, 0);
    }

    public static void showKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // With SHOW_FORCED the keyboard is shown for an activity's focused
        // view and stays up if it already is; without such a view it is toggled, which hides it
        // when it is up.
        View view = context instanceof Activity ? ((Activity) context).getCurrentFocus() : null;
        if (view != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
        } else {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }
}

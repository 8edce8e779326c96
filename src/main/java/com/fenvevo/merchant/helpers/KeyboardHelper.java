/*
 * Reports soft-keyboard visibility to a KeyboardListener from two sources: a global layout
 * observer on the root view, and a focus listener on the given EditTexts. The constructor
 * registers both. onDestroy must be called to remove the layout observer, since the focus
 * listeners are left in place.
 */
package com.fenvevo.merchant.helpers;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;

import com.fenvevo.merchant.util.ViewUtils;

public class KeyboardHelper {

    public interface KeyboardListener {
        void onKeyboardShown();

        void onKeyboardHidden();
    }

    private final View mRootView;
    private final ViewTreeObserver.OnGlobalLayoutListener mKeyBoardObserver;

    public KeyboardHelper(View rootView, KeyboardListener listener, EditText... editTexts) {
        mRootView = rootView;
        mKeyBoardObserver = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The window height minus the view's height is taken as the space the keyboard
                // covers.
                int heightDiff = mRootView.getRootView().getHeight() - mRootView.getHeight();

                // For example, 1920 px minus 1200 px is 720 px, which is more than 600 px (200 dp
                // at density 3), so the keyboard counts as shown. This runs on every layout pass,
                // so the listener can get the same callback many times.
                if (heightDiff > ViewUtils.convertDpToPx(mRootView.getContext(), 200.0F)) {
                    listener.onKeyboardShown();
                } else {
                    listener.onKeyboardHidden();
                }
            }
        };
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(mKeyBoardObserver);

        View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only gaining focus is reported; losing focus leaves the hidden state to the
                // layout observer.
                if (hasFocus) {
                    listener.onKeyboardShown();
                }
            }
        };
        for (EditText editText : editTexts) {
            // This replaces any focus listener already set on these EditTexts.
            editText.setOnFocusChangeListener(focusChangeListener);
        }
    }

    /**
     * Removes the global layout listener from the root view
     */
    public void onDestroy() {
        if (mKeyBoardObserver != null) {
            mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(mKeyBoardObserver);
        }
    }
}

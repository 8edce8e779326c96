/*
 * Static helpers for Android views. They size an ImageView from its parent's measured width, find
 * TextViews and check them for null before setting text, colours or styles, and report screen
 * location. They also start a shake animation, convert units and read an RTL flag from a resource
 * integer. The methods share no state. The CharSequence label setters go through getTextView and
 * then viewToTextView, so a missing id or a view that is not a TextView is logged instead of being
 * dereferenced.
 */
package com.fenvevo.merchant.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.R;

public class ViewUtils {

    /**
     * Sets the width to a fraction of the parent's measured width and derives the height from the
     * drawable's aspect ratio. For example, a 200x100 drawable, a 1080px parent and 0.5 give
     * 540x270. The parent must already be measured, because an unmeasured view reports a width of
     * 0.
     */
    public static void resizeImageView(ImageView imageView, float percentageWidth) {
        Drawable drawable = imageView.getDrawable();

        float aspectRatio = (float) drawable.getIntrinsicHeight() / (float) drawable.getIntrinsicWidth();
        ViewGroup parent = (ViewGroup) imageView.getParent();
        int w = ViewUtils.getPercentOfWidth(parent, percentageWidth);
        int h = (int) ((float) w * aspectRatio);
        imageView.getLayoutParams().width = w;
        imageView.getLayoutParams().height = h;

    }

    /**
     * The cast truncates toward zero: 1080 * 0.33 = 356.4 becomes 356.
     */
    public static int getPercentOfWidth(ViewGroup viewGroup, float percentage) {
        final int width = viewGroup.getMeasuredWidth();
        return (int) (width * percentage);
    }

    public static int getPercentOfHeight(ViewGroup viewGroup, float percentage) {
        final int height = viewGroup.getMeasuredHeight();
        return (int) (height * percentage);
    }

    public static void shakeView(View v) {
        Animation shake = AnimationUtils.loadAnimation(v.getContext(), R.anim.shake);
        v.startAnimation(shake);
    }

    /**
     * Returns the view's top-left corner in screen coordinates, or (0, 0) when the view is null.
     */
    public static Point locateView(View v) {
        int[] loc_int = new int[2];
        int m[] = {0, 0};
        if (v != null) {
            v.getLocationOnScreen(loc_int);
            m = loc_int;
        }

        return new Point(m[0], m[1]);
    }

    /**
     * Yields null for a null view and for a view of another type, so callers need only one null
     * check.
     */
    static TextView viewToTextView(View view) {
        if (view != null && view instanceof TextView) {
            return (TextView) view;
        } else
            return null;
    }

    /**
     * Searches the activity's content. Returns null for a null activity, an unknown id or a view
     * that is not a TextView.
     */
    public static <T extends Activity> TextView getTextView(T context, int id) {
        TextView textView = null;
        if (context != null)
            textView = viewToTextView(context.findViewById(id));

        return textView;
    }

    /**
     * Same lookup, limited to the given view's subtree.
     */
    public static <T extends View> TextView getTextView(T view, int id) {
        TextView textView = null;
        if (view != null)
            textView = viewToTextView(view.findViewById(id));

        return textView;
    }

    // Enable or disable view
    public static void setEnabled(View view, boolean flag) {
        if (view != null) {
            view.setEnabled(flag);
        } else
            Log.e("setEnabled - view argument is null");

    }

    /**
     * A view that is not found is logged with its id and otherwise ignored.
     */
    public static <T extends Activity> void setLabel(T activity, int id, CharSequence value) {
        TextView view = getTextView(activity, id);
        if (view != null) {
            view.setText(value != null ? value : StringUtils.getSafeString(null));
        } else
            Log.e("setLabel - View not found via id: " + id);
    }

    public static <T extends View> void setLabel(T view, int id, CharSequence value) {
        TextView text = getTextView(view, id);
        if (text != null) {
            text.setText(value != null ? value : StringUtils.getSafeString(null));
        } else
            Log.e("setLabel - View not found via id: " + id);
    }

    /**
     * The int goes to TextView.setText(int), which treats it as a string resource id, not as a
     * number to display.
     */
    public static <T extends View> void setLabel(T theView, int id, int valueToStore) {
        TextView text = (TextView) theView.findViewById(id);
        text.setText(valueToStore);
    }

    /**
     * Wraps the whole current text in one URLSpan with target "#" so it renders as a link. The
     * characters themselves are unchanged.
     */
    public static void makeTextViewHyperlink(TextView tv) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();

        ssb.append(tv.getText());
        ssb.setSpan(new URLSpan("#"), 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(ssb, TextView.BufferType.SPANNABLE);
    }

    /**
     * applyDimension multiplies by the display density, and the cast then truncates: 10dp at
     * density 2.75 gives 27.5, returned as 27.
     */
    public static int convertDpToPx(Context context, float dp) {
        Resources r = context.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    /**
     * Multiplies by scaledDensity, which includes the user's font scale. For example, 14sp at 3.0
     * gives 42.0, returned as a float without rounding.
     */
    public static float convertSpToPx(Resources resources, float sp) {
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return sp * metrics.scaledDensity;
    }

    /**
     * colorId is a colour resource, resolved through the context.
     */
    public static void applyTextColorToTextView(TextView textView, int colorId, Context context) {
        if (textView != null) {
            textView.setTextColor(context.getResources().getColor(colorId));
        }
    }

    /**
     * Unlike the overload above, the int is applied directly as a colour value.
     */
    public static void applyTextColorToTextView(TextView textView, int colorResId) {
        if (textView != null) {
            textView.setTextColor(colorResId);
        }
    }

    public static void applyTextStyle(TextView textView, int style_resId) {
        textView.setTextAppearance(style_resId);
    }
    
    
    public static void applyElevation(View view, float elevation) {
        view.setElevation(elevation);
    }

    /**
     * Right-to-left only when the rtl_rotation integer resource, read through CoreState's context,
     * equals 180.
     */
    public static boolean isLayoutDirectionRtl() {
        return CoreState.Instance().getContext().getResources().getInteger(R.integer.rtl_rotation) == 180;
    }

}

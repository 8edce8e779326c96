/*
 * Resolves colors and drawables from theme attributes and sets activity themes. Both resolvers
 * wrap the context in the new or the legacy theme, chosen by FEATURE_SUMUP_2_0, so the value comes
 * from that theme whatever the context's own theme is. setSumUp20Theme picks a style by activity
 * class, using a debug variant when FEATURE_DEBUG_THEME is on. A missing attribute makes the
 * resolvers throw IllegalStateException.
 */
package com.fenvevo.merchant.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.ui.Activities.CheckoutAPIDrivenPageActivity;
import com.fenvevo.merchant.ui.Activities.LoginActivity;
import com.fenvevo.merchant.ui.Activities.MainActivity;
import com.fenvevo.merchant.ui.Activities.SendSmsActivity;
import com.fenvevo.merchant.ui.Activities.TransactionStateActivity;

public class ThemeUtils {
    /**
     * Default for the TypedArray lookups. For drawables it marks a missing attribute, since -1 is
     * not a valid resource id.
     */
    private static final int RESOURCE_NOT_FOUND = -1;
    private static final String FEATURE_SUMUP_2_0 = "sumup_feature_sumup_2_0";
    private static final String FEATURE_DEBUG_THEME = "sumup_debug_theme";

    public static int getColorFromThemeAttribute(@AttrRes final int attr, @NonNull final Context context) {
        final int themeToApply = FeatureUtils.isFeatureEnabled(FEATURE_SUMUP_2_0) ? R.style.SumUpTheme : R.style.SumUpThemeLegacy;
        final Context contextThemeWrapper = new ContextThemeWrapper(context, themeToApply);
        final TypedArray a = contextThemeWrapper.obtainStyledAttributes(new int[]{attr});
        @ColorInt final int color = a.getColor(0, RESOURCE_NOT_FOUND);
        // Asked of the array, not of the color: opaque white has the value -1 too.
        final boolean hasColor = a.hasValue(0);
        // recycle returns the array to a shared pool, so every value must be read before this
        // line.
        a.recycle();
        if (!hasColor) {
            throw new IllegalStateException("Unable to selected color in current theme");
        }
        return color;
    }

    public static Drawable getDrawableFromThemeAttribute(@AttrRes final int attr, @NonNull final Context context) {
        final int themeToApply = FeatureUtils.isFeatureEnabled(FEATURE_SUMUP_2_0) ? R.style.SumUpTheme : R.style.SumUpThemeLegacy;
        final Context contextThemeWrapper = new ContextThemeWrapper(context, themeToApply);
        final TypedArray a = contextThemeWrapper.obtainStyledAttributes(new int[]{attr});
        // Gives -1 when the attribute is absent or is not a resource reference.
        final int resId = a.getResourceId(0, RESOURCE_NOT_FOUND);
        a.recycle();
        if (resId == RESOURCE_NOT_FOUND) {
            throw new IllegalStateException("Unable to resolve drawable in current theme");
        }
        // Loaded with the caller's context, not the wrapper, so any theme attributes inside the
        // drawable resolve against the caller's own theme.
        return ContextCompat.getDrawable(context, resId);
    }

    /**
     * Takes effect only if called before the activity inflates its views. The first matching
     * instanceof check wins, so a subclass of a listed activity gets that branch's style, and any
     * other activity gets the plain theme. MainActivity, CheckoutAPIDrivenPageActivity and
     * SendSmsActivity share the NoActionBar styles.
     */
    public static void setSumUp20Theme(@NonNull final AppCompatActivity activity) {
        boolean debugTheme = FeatureUtils.isFeatureEnabled(FEATURE_DEBUG_THEME);
        if (activity instanceof TransactionStateActivity) {
            activity.setTheme(debugTheme
                    ? R.style.SumUpTheme_Debug_Transparent
                    : R.style.SumUpTheme_Transparent);
        } else if (activity instanceof MainActivity) {
            activity.setTheme(debugTheme
                    ? R.style.SumUpTheme_Debug_NoActionBar
                    : R.style.SumUpTheme_NoActionBar);
        } else if (activity instanceof LoginActivity) {
            activity.setTheme(debugTheme
                    ? R.style.SumUpTheme_Debug_ActionBarNoShadow
                    : R.style.SumUpTheme_ActionBarNoShadow);
        } else if ((activity instanceof CheckoutAPIDrivenPageActivity)) {
            activity.setTheme(debugTheme
                    ? R.style.SumUpTheme_Debug_NoActionBar
                    : R.style.SumUpTheme_NoActionBar);
        } else if ((activity instanceof SendSmsActivity)){
            activity.setTheme(debugTheme
                    ? R.style.SumUpTheme_Debug_NoActionBar
                    : R.style.SumUpTheme_NoActionBar);
        } else {
            activity.setTheme(debugTheme
                    ? R.style.SumUpTheme_Debug
                    : R.style.SumUpTheme);
        }
    }
}

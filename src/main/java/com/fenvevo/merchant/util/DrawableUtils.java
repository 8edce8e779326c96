package com.fenvevo.merchant.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.AttrRes;
import androidx.annotation.DrawableRes;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Drawables tinted with a colour of the SDK theme (see {@link ThemeUtils}).
 */
public class DrawableUtils {

    public static Drawable getColoredDrawable(Context context, @DrawableRes int drawableRes, @AttrRes int colorAttr) {
        return tint(ContextCompat.getDrawable(context, drawableRes), context, colorAttr);
    }

    /**
     * Loads vector drawables through AppCompat, so they work on every API level.
     */
    public static Drawable getColoredVectorDrawable(Context context, @DrawableRes int drawableRes, @AttrRes int colorAttr) {
        return tint(AppCompatResources.getDrawable(context, drawableRes), context, colorAttr);
    }

    public static void setColoredDrawableBackground(View view, @DrawableRes int drawableRes, @AttrRes int colorAttr) {
        view.setBackground(getColoredDrawable(view.getContext(), drawableRes, colorAttr));
    }

    /**
     * The drawable is mutated first, so other users of the same resource keep their colour.
     */
    private static Drawable tint(Drawable drawable, Context context, @AttrRes int colorAttr) {
        Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(wrapped, ThemeUtils.getColorFromThemeAttribute(colorAttr, context));
        return wrapped;
    }
}

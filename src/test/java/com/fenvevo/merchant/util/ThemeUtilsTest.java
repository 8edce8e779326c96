package com.fenvevo.merchant.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

import com.fenvevo.merchant.SdkTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

public class ThemeUtilsTest extends SdkTestCase {

    @Test
    public void themeColorsAreReadWhateverTheirValueAndTheirArraysGoBackToThePool() {
        Context context = RuntimeEnvironment.getApplication();
        // Opaque white is a color like any other.
        assertEquals(Color.WHITE, ThemeUtils.getColorFromThemeAttribute(android.R.attr.textColorPrimaryInverse, context));

        // An attribute the theme lacks fails, and the array it was read with is recycled first.
        TypedArray pooled = context.obtainStyledAttributes(new int[]{android.R.attr.id});
        pooled.recycle();
        assertThrows(IllegalStateException.class, () -> ThemeUtils.getColorFromThemeAttribute(android.R.attr.id, context));
        assertSame(pooled, context.obtainStyledAttributes(new int[]{android.R.attr.id}));
    }
}

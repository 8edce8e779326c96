/*
 * Checks under Robolectric that calling KeyboardUtils.showKeyboard twice on an activity whose
 * focused view is an EditText leaves the soft input visible, so the second call does not hide the
 * keyboard again.
 */
package com.fenvevo.merchant.util;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KeyboardUtilsTest {

    @Test
    public void showingTheKeyboardTwiceKeepsItUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText field = new EditText(activity);
        activity.setContentView(field);
        field.requestFocus();
        // Robolectric's activity names its focused view only when told.
        shadowOf(activity).setCurrentFocus(field);

        KeyboardUtils.showKeyboard(activity);
        KeyboardUtils.showKeyboard(activity);
        // The shadow of the activity's input method service records show and hide requests, so its
        // visibility flag reflects both calls.
        assertTrue(shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
    }
}

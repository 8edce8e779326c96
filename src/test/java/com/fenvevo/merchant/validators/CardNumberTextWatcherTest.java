/*
 * Types a sixteen-digit card number into an EditText one digit at a time through
 * CardNumberTextWatcher. It checks that the digits are grouped in fours with the cursor at the
 * end, that the icon callback first got "4", and that a seventeenth digit leaves the text
 * unchanged.
 */
package com.fenvevo.merchant.validators;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CardNumberTextWatcherTest {

    @Test
    public void typedDigitsAreGroupedInFoursAndAFifthGroupDigitIsRefused() {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        List<String> iconInputs = new ArrayList<>();
        field.addTextChangedListener(new CardNumberTextWatcher(field, iconInputs::add));

        for (char digit : "4111111111111111".toCharArray()) {
            field.append(String.valueOf(digit));
        }
        assertEquals("4111 1111 1111 1111", field.getText().toString());
        // Sixteen digits plus three group spaces give 19 characters, so the cursor sits after the
        // last digit.
        assertEquals(19, field.getSelectionEnd());
        assertEquals("4", iconInputs.get(0));

        field.append("2");
        assertEquals("4111 1111 1111 1111", field.getText().toString());
    }
}

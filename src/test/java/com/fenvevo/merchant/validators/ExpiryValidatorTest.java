/*
 * Checks ExpiryValidator against expiry dates built from the current calendar. Last month fails
 * and puts the given message on the month field, the current month passes and clears that error,
 * January of next year passes, and an empty month fails.
 */
package com.fenvevo.merchant.validators;

import android.widget.EditText;

import com.fenvevo.merchant.SdkTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ExpiryValidatorTest extends SdkTestCase {

    @Test
    public void expiryIsValidThroughItsMonthAndRejectedAfterIt() {
        EditText month = new EditText(RuntimeEnvironment.getApplication());
        EditText year = new EditText(RuntimeEnvironment.getApplication());
        ExpiryValidator validator = new ExpiryValidator(month, year, "expired");
        Calendar now = Calendar.getInstance();
        // Month and year are both taken from the same shifted Calendar, so in January this gives
        // December of the previous year.
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);

        // Calendar months count from 0, so adding 1 gives the month number the field expects, and
        // % 100 keeps only the last two digits of the year.
        setExpiry(month, year, lastMonth.get(Calendar.MONTH) + 1, lastMonth.get(Calendar.YEAR) % 100);
        assertFalse(validator.validate());
        assertEquals("expired", month.getError().toString());

        setExpiry(month, year, now.get(Calendar.MONTH) + 1, now.get(Calendar.YEAR) % 100);
        assertTrue(validator.validate());
        assertNull(month.getError());

        // January of next year lies ahead whatever the current month is, so this case holds all
        // year round.
        setExpiry(month, year, 1, now.get(Calendar.YEAR) % 100 + 1);
        assertTrue(validator.validate());

        month.setText("");
        assertFalse(validator.validate());
    }

    /**
     * %02d pads single digits, so month 3 is entered as "03".
     */
    private static void setExpiry(EditText month, EditText year, int mm, int yy) {
        month.setText(String.format("%02d", mm));
        year.setText(String.format("%02d", yy));
    }
}

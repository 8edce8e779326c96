/*
 * Exercises PhoneNumberValidator's static checks with Croatia as the home country. Local and
 * international mobile numbers pass, and numbers normalise to a 00-prefixed international form
 * without spaces, brackets, the (0) trunk digit or hyphens. A second test runs validation under an
 * Arabic locale and restores the previous default afterwards.
 */
package com.fenvevo.merchant.validators;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PhoneNumberValidatorTest {

    @Test
    public void croatianMobileNumbersAreCheckedAndNormalised() {
        assertTrue(PhoneNumberValidator.isPhoneValid("091 234 5678", null, "HR"));
        assertTrue(PhoneNumberValidator.isPhoneValid("+385 91 234 5678", null, "HR"));
        // 01 is a Zagreb landline, not a mobile prefix.
        assertFalse(PhoneNumberValidator.isPhoneValid("01 234 5678", null, "HR"));

        // The leading trunk 0 of 091 is dropped and 00385 is put in front, giving 00385912345678.
        assertEquals("00385912345678", PhoneNumberValidator.normalisePhoneNumber("091 234 5678", null, "HR"));
        assertEquals("00385912345678", PhoneNumberValidator.normalisePhoneNumber("+385 (0)91 234-5678", null, "HR"));
        assertFalse(PhoneNumberValidator.isForeignNumber("+385 91 234 5678", "HR"));
        // A number dialled into another supported country is valid and keeps its own prefix.
        assertTrue(PhoneNumberValidator.isPhoneValid("+44 7911 123456", null, "HR"));
        // The +44 prefix becomes 0044 rather than the home prefix 00385.
        assertEquals("00447911123456", PhoneNumberValidator.normalisePhoneNumber("+44 7911 123456", null, "HR"));
    }

    @Test
    public void numbersAreCheckedUnderALocaleWithItsOwnDigits() {
        Locale locale = Locale.getDefault();
        // ar-EG is a locale whose default digits are Arabic-Indic, so this checks that validation
        // still reads the Western digits in the input.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            assertTrue(PhoneNumberValidator.isPhoneValid("07911 123456", null, "GB"));
            assertTrue(PhoneNumberValidator.isPhoneValid("0664 1234567", null, "AT"));
        } finally {
            // Restoring the default in finally keeps the changed locale from leaking into other
            // tests, even when an assertion fails.
            Locale.setDefault(locale);
        }
    }
}

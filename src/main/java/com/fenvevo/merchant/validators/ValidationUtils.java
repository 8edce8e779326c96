package com.fenvevo.merchant.validators;

import java.util.Calendar;

public class ValidationUtils {

    /**
     * A card is valid through the last day of its expiry month. Two-digit years count from 2000,
     * so month 12 and year 25 mean December 2025.
     *
     * @param today the current date
     * @param month the expiry month, 1 to 12
     * @param year  the expiry year, with two or four digits
     * @return true once the expiry month has passed
     */
    public static boolean isExpired(Calendar today, int month, int year) {
        int fullYear = year < 100 ? 2000 + year : year;
        int currentYear = today.get(Calendar.YEAR);
        int currentMonth = today.get(Calendar.MONTH) + 1;
        return fullYear < currentYear || (fullYear == currentYear && month < currentMonth);
    }
}

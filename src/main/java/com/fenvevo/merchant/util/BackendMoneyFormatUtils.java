package com.fenvevo.merchant.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Number formats for amounts sent to the backend: US notation with a '.' separator and no
 * grouping, whatever the device locale. A new format is made on every call, since NumberFormat
 * is not thread safe.
 */
public class BackendMoneyFormatUtils {

    private static final int STANDARD_FRACTION_DIGITS = 2;
    private static final int HIGH_PRECISION_FRACTION_DIGITS = 5;

    /**
     * 19.5 becomes "19.50".
     */
    public static NumberFormat getStandardNF() {
        return createFormat(STANDARD_FRACTION_DIGITS);
    }

    /**
     * 19.5 becomes "19.50000".
     */
    public static NumberFormat getStandard5DigitNF() {
        return createFormat(HIGH_PRECISION_FRACTION_DIGITS);
    }

    public static String formatAmountToHighPrecision(BigDecimal amount) {
        return getStandard5DigitNF().format(amount);
    }

    private static NumberFormat createFormat(int fractionDigits) {
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
        numberFormat.setGroupingUsed(false);
        numberFormat.setMinimumFractionDigits(fractionDigits);
        numberFormat.setMaximumFractionDigits(fractionDigits);
        numberFormat.setRoundingMode(RoundingMode.HALF_UP);
        return numberFormat;
    }
}

/*
 * Converts between fractional rates and whole-number percentage strings using BigDecimal, and
 * computes powers of ten.
 */
package com.fenvevo.merchant.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MathUtils {

    /**
     * Null counts as zero. For example, 0.075 × 100 = 7.5, which HALF_UP to scale 0 gives "8".
     */
    public static String rateToPercentage(final BigDecimal rate) {
        return String.valueOf((rate == null ? BigDecimal.ZERO : rate).multiply(new BigDecimal(100)).setScale(0, RoundingMode.HALF_UP));
    }

    /**
     * A non-numeric string makes the BigDecimal constructor throw NumberFormatException; "19" is
     * divided by 100 through BigDecimalUtils.divide with 2 as the third argument.
     */
    public static BigDecimal percentageToRate(final String percentage) {
        return BigDecimalUtils.divide(new BigDecimal(percentage), new BigDecimal(100), 2);
    }

    public static String rateToPercentageWithSymbol(final BigDecimal rate) {
        return rateToPercentage(rate) + "%";
    }

    /**
     * Returns 10^digits as a double; for example, 2 gives 100.0.
     */
    public static double getFactor(int digits) {
        return Math.pow(10, digits);
    }

}

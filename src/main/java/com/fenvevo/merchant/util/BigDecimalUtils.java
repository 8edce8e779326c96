package com.fenvevo.merchant.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * BigDecimal arithmetic with the rounding the SDK uses for money: HALF_UP, and five decimals
 * (the backend's high precision) when a division gives no scale.
 */
public class BigDecimalUtils {

    private static final int HIGH_PRECISION_SCALE = 5;
    private static final int COMPARISON_SCALE = 2;

    public static BigDecimal multiply(BigDecimal value, BigDecimal factor) {
        return value.multiply(factor);
    }

    public static BigDecimal divide(BigDecimal value, BigDecimal divisor) {
        return divide(value, divisor, HIGH_PRECISION_SCALE);
    }

    public static BigDecimal divide(BigDecimal value, BigDecimal divisor, int scale) {
        return value.divide(divisor, scale, RoundingMode.HALF_UP);
    }

    /**
     * Compares by value, so 1.0 and 1.00 are equal.
     */
    public static int compareTo(BigDecimal value, BigDecimal other) {
        return value.compareTo(other);
    }

    /**
     * Equal when both are null, or when both round HALF_UP to the same amount in cents, e.g. 1.004
     * and 1.00.
     */
    public static boolean equals(BigDecimal value, BigDecimal other) {
        if (value == null || other == null) {
            return value == other;
        }
        return value.setScale(COMPARISON_SCALE, RoundingMode.HALF_UP)
                .compareTo(other.setScale(COMPARISON_SCALE, RoundingMode.HALF_UP)) == 0;
    }

    /**
     * BigDecimals are returned as they are, other numbers and strings are converted. Null, other
     * types and strings that are no number give null.
     */
    public static BigDecimal getBigDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number || value instanceof String) {
            try {
                return new BigDecimal(value.toString());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}

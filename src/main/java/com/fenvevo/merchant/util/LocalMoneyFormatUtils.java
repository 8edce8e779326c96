package com.fenvevo.merchant.util;

import com.fenvevo.merchant.Models.OrderModel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public class LocalMoneyFormatUtils {

    public static final String ISO_CODE_PLN = "PLN";
    public static final String ISO_CODE_CZK = "CZK";
    public static final String ISO_CODE_EUR = "EUR";
    public static final String ISO_CODE_GBP = "GBP";
    public static final String ISO_CODE_BRL = "BRL";
    public static final String ISO_CODE_USD = "USD";
    public static final String ISO_CODE_DKK = "DKK";
    public static final String ISO_CODE_SEK = "SEK";
    public static final String ISO_CODE_NOK = "NOK";
    public static final String ISO_CODE_RON = "RON";
    public static final String ISO_CODE_CLP = "CLP";
    public static final String ISO_CODE_BGN = "BGN";
    public static final String ISO_CODE_HUF = "HUF";
    public static final String ISO_CODE_KRW = "KRW";
    private static final int DECIMAL_PLACES = 2;
    private static final int NO_DECIMAL_PLACES = 0;

    public static final String ISO_CODE_BIF = "BIF";
    public static final String ISO_CODE_DJF = "DJF";
    public static final String ISO_CODE_GNF = "GNF";
    public static final String ISO_CODE_XOF = "XOF";
    public static final String ISO_CODE_VND = "VND";
    public static final String ISO_CODE_XPF = "XPF";
    public static final String ISO_CODE_KMF = "KMF";
    public static final String ISO_CODE_JPY = "JPY";
    public static final String ISO_CODE_MGA = "MGA";
    public static final String ISO_CODE_PYG = "PYG";
    public static final String ISO_CODE_VUV = "VUV";
    public static final String ISO_CODE_RWF = "RWF";
    public static final String ISO_CODE_XAF = "XAF";
    public static final String ISO_CODE_UGX = "UGX";

    /**
     * The cache is keyed by the exact code string, so "eur" and "EUR" get separate entries. The
     * default locale is captured when an entry is first built, and the cached instances are shared
     * by every caller.
     */
    public static final HashMap<String, NumberFormat> CURRENCY_MAP = new HashMap<>();


    /**
     * Gets information about number formatting for a certain currency.
     *
     * @param isoCurrencyCode an ISO 4217 currency code.
     * @return formatting information for the specified currency code.
     */
    public static NumberFormat getNumberFormat(String isoCurrencyCode) {
        // A null code throws NullPointerException. An unknown code makes Currency.getInstance
        // throw before anything is cached.
        if (isoCurrencyCode.isEmpty()) {
            throw new IllegalArgumentException("Currency code can not be empty");
        }

        NumberFormat numberFormat = CURRENCY_MAP.get(isoCurrencyCode);

        if (numberFormat == null) {
            numberFormat = NumberFormat.getCurrencyInstance(Locale.getDefault());
            final int minimumFractionDigits;

            // The codes without minor digits in getNumberOfMinorDigits (CLP, JPY, KRW, ...) get 0
            // digits here, and so does HUF, which getNumberOfMinorDigits counts with 2; every other
            // code gets 2.
            if (getNumberOfMinorDigits(isoCurrencyCode) == NO_DECIMAL_PLACES || isoCurrencyCode.equalsIgnoreCase(ISO_CODE_HUF)) {
                minimumFractionDigits = NO_DECIMAL_PLACES;
            } else {
                minimumFractionDigits = DECIMAL_PLACES;
            }

            numberFormat.setMinimumFractionDigits(minimumFractionDigits);
            // Minimum and maximum are equal, so exactly that many digits show, e.g. 12.5 EUR shows
            // "12.50" and 1234.6 CLP shows "1,235" in an English locale.
            numberFormat.setMaximumFractionDigits(minimumFractionDigits);
            numberFormat.setCurrency(Currency.getInstance(isoCurrencyCode));
            CURRENCY_MAP.put(isoCurrencyCode, numberFormat);

        }

        return numberFormat;
    }

    /**
     * Rounds a given amount using the decimal places of the current order's currency.
     *
     * @param amount the amount to round.
     * @return the rounded amount.
     */
    public static BigDecimal roundAmount(BigDecimal amount) {
        return roundAmount(amount, getDecimalPlaces());
    }

    public static int getDecimalPlaces() {
        // Depends on the currency of the current order in OrderModel.
        return getNumberFormat(OrderModel.Instance().getCurrency()).getMinimumFractionDigits();
    }

    /**
     * Rounds a monetary amount to the given number of decimal places.
     *
     * @param amount        the amount of money to round.
     * @param decimalPlaces the number of decimal places to keep.
     * @return the rounded amount, or zero if the amount is null.
     */
    public static BigDecimal roundAmount(BigDecimal amount, int decimalPlaces) {
        if (amount == null) {
            return BigDecimal.ZERO;
        } else {
            // HALF_UP, e.g. 2.345 at 2 places gives 2.35 and -2.345 gives -2.35. A null amount
            // gives BigDecimal.ZERO at scale 0, not at decimalPlaces.
            return amount.setScale(decimalPlaces, RoundingMode.HALF_UP);
        }
    }

    public static String getCurrencySymbol(String isoCode) {
        NumberFormat numberFormat = getNumberFormat(isoCode);
        String symbol = numberFormat.getCurrency().getSymbol();
        return (symbol != null) ? symbol : isoCode;
    }

    /**
     * Format an amount with its currency. This format takes care of cutting the amount digits
     * depending on the currency code.
     *
     * @param amount      the amount to format.
     * @param currencyIso the ISO 4217 currency code.
     * @return a formatted string representation of the amount and its currency.
     */
    @SuppressWarnings("WeakerAccess")
    public static String formatAmount(BigDecimal amount, String currencyIso) {
        final double formattedAmount;
        if (amount == null) {
            formattedAmount = 0d;
        } else {
            formattedAmount = amount.doubleValue();
        }

        return formatAmount(formattedAmount, currencyIso);
    }

    /**
     * Format an amount with its currency. This format takes care of cutting the amount digits
     * depending on the currency code.
     *
     * @param amount      the amount to format.
     * @param currencyIso the ISO 4217 currency code.
     * @return a formatted string representation of the amount and its currency.
     */
    public static String formatAmount(double amount, String currencyIso) {
        String formatted = getNumberFormat(currencyIso).format(amount);

        if (formatted.contains(":")) {
            formatted = formatted.replace(":", ",");
        }

        // The generic sign '¤' or the raw ISO code shows up when the locale has no symbol for the
        // currency. When both appear, only '¤' is replaced.
        if (formatted.contains("¤") || formatted.contains(currencyIso)) {
            final String currencySymbol = getFallbackCurrencySymbol(currencyIso, amount);

            if (formatted.contains("¤")) {
                formatted = formatted.replace("¤", currencySymbol);
            } else {
                formatted = formatted.replace(currencyIso, currencySymbol);
            }
        }

        if (currencyIso.equalsIgnoreCase(ISO_CODE_BRL)) {
            // Turns a locale's "BR$" into the usual Brazilian "R$".
            formatted = formatted.replace("BR$", "R$");
        }

        return formatted;
    }

    /**
     * Minor digits per code; every code not listed, including an unknown one, gives 2. A null code
     * throws from the string switch.
     */
    public static int getNumberOfMinorDigits(String currencyCode) {
        switch (currencyCode) {
            case ISO_CODE_BIF:
            case ISO_CODE_CLP:
            case ISO_CODE_DJF:
            case ISO_CODE_GNF:
            case ISO_CODE_JPY:
            case ISO_CODE_KMF:
            case ISO_CODE_KRW:
            case ISO_CODE_MGA:
            case ISO_CODE_PYG:
            case ISO_CODE_RWF:
            case ISO_CODE_UGX:
            case ISO_CODE_VND:
            case ISO_CODE_VUV:
            case ISO_CODE_XAF:
            case ISO_CODE_XOF:
            case ISO_CODE_XPF:
                return NO_DECIMAL_PLACES;
            default:
                return DECIMAL_PLACES;
        }
    }

    /**
     * Returns a fallback currency symbol for currencies whose symbol may not be shown
     * by the number format.
     *
     * @param isoCode an ISO-4217 currency code (eg. USD)
     * @param amount  the amount, used to choose between singular and plural forms.
     * @return the fallback currency symbol or its ISO code (if unknown)
     */
    private static String getFallbackCurrencySymbol(String isoCode, double amount) {
        switch (isoCode) {
            case LocalMoneyFormatUtils.ISO_CODE_PLN:
                return "zł";
            case LocalMoneyFormatUtils.ISO_CODE_CZK:
                return "Kč";
            case LocalMoneyFormatUtils.ISO_CODE_DKK:
                return "kr.";
            case LocalMoneyFormatUtils.ISO_CODE_SEK:
                return "kr";
            case LocalMoneyFormatUtils.ISO_CODE_NOK:
                return "kr";
            case LocalMoneyFormatUtils.ISO_CODE_HUF:
                return "Ft";
            case LocalMoneyFormatUtils.ISO_CODE_RON:
                // A strict comparison, so 1.0 and any negative amount give "Leu" and 1.5 gives
                // "Lei".
                return amount > 1.0 ? "Lei" : "Leu";
            case LocalMoneyFormatUtils.ISO_CODE_BGN:
                return "лв.";
            case LocalMoneyFormatUtils.ISO_CODE_CLP:
                return "$";
            case LocalMoneyFormatUtils.ISO_CODE_BRL:
                return "R$";
            case LocalMoneyFormatUtils.ISO_CODE_EUR:
                return "€";
            case LocalMoneyFormatUtils.ISO_CODE_GBP:
                return "£";
            case LocalMoneyFormatUtils.ISO_CODE_USD:
                return "$";
            default:
                return isoCode;
        }
    }

    /**
     * Format an amount as a negative amount by prefixing the formatted amount with a minus sign.
     *
     * @param amount      the amount to format to a negative amount.
     * @param currencyIso an ISO 4217 currency code.
     * @return the amount as a readable negative amount.
     */
    public static String formatAsNegativeAmount(double amount, String currencyIso) {
        // Prefixes U+2212 (the minus sign) and a space. A positive amount is expected, because a
        // negative one would already carry its own sign.
        return String.format("\u2212 %s", formatAmount(amount, currencyIso));
    }
}

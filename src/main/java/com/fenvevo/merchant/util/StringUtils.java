package com.fenvevo.merchant.util;

import android.text.TextUtils;

public class StringUtils {

    /**
     * Null becomes the empty string; any other value is returned as it is.
     */
    public static String getSafeString(String value) {
        return value == null ? "" : value;
    }

    /**
     * The value, or the alternative when the value is null or empty.
     */
    public static String getAltString(String value, String alternative) {
        return TextUtils.isEmpty(value) ? alternative : value;
    }

    public static String removeWhiteSpaces(String value) {
        return value.replaceAll("\\s", "");
    }
}

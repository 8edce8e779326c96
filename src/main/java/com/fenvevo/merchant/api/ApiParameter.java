/*
 * Declares each merchant API parameter as a pair of an expected value class and one or more
 * accepted key names. Callers use canonicalName for the key to write, getType for the class the
 * value must have, and nameMatches to recognise an incoming key under any of its names.
 */
package com.fenvevo.merchant.api;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * The parameters the merchant API accepts. Each one is stored under its canonical name (the first
 * name) and also matches the older names that earlier API versions sent. Matching is exact and
 * case-sensitive.
 */
enum ApiParameter {

    AFFILIATE_KEY(String.class, SumUpAPI.Param.AFFILIATE_KEY, SumUpAPI.Param.AFFILIATE_KEY_OLD),
    ACCESS_TOKEN(String.class, SumUpAPI.Param.ACCESS_TOKEN, SumUpAPI.Param.ACCESS_TOKEN_OLD),
    APP_ID(String.class, SumUpAPI.Param.APP_ID, SumUpAPI.Param.APP_ID_OLD),
    CALLBACK_ACTIVITY(String.class, SumUpAPI.Param.CALLBACK_ACTIVITY_URI, SumUpAPI.Param.CALLBACK_ACTIVITY_URI_OLD),
    CALLBACK_URI(String.class, SumUpAPI.Param.CALLBACK_URL),
    CALLBACK_URI_SUCCESS(String.class, SumUpAPI.Param.CALLBACK_URL_SUCCESS, SumUpAPI.Param.CALLBACK_URL_SUCCESS_OLD),
    CALLBACK_URI_FAILURE(String.class, SumUpAPI.Param.CALLBACK_URL_FAILURE, SumUpAPI.Param.CALLBACK_URL_FAILURE_OLD),
    // SumUpAPI.prepareIntent writes the amount under TOTAL, so that is the canonical name.
    AMOUNT(BigDecimal.class, SumUpAPI.Param.TOTAL, SumUpAPI.Param.AMOUNT, SumUpAPI.Param.AMOUNT_OLD_1, SumUpAPI.Param.AMOUNT_OLD_2),
    TIP_AMOUNT(BigDecimal.class, SumUpAPI.Param.TIP_AMOUNT),
    CURRENCY(String.class, SumUpAPI.Param.CURRENCY),
    TITLE(String.class, SumUpAPI.Param.TITLE, SumUpAPI.Param.TITLE_OLD),
    FOREIGN_TRANSACTION_ID(String.class, SumUpAPI.Param.FOREIGN_TRANSACTION_ID, SumUpAPI.Param.FOREIGN_TRANSACTION_ID_OLD),
    RECEIPT_EMAIL(String.class, SumUpAPI.Param.RECEIPT_EMAIL, SumUpAPI.Param.RECEIPT_EMAIL_OLD_1, SumUpAPI.Param.RECEIPT_EMAIL_OLD_2),
    RECEIPT_PHONE(String.class, SumUpAPI.Param.RECEIPT_PHONE, SumUpAPI.Param.RECEIPT_PHONE_OLD_1, SumUpAPI.Param.RECEIPT_PHONE_OLD_2),
    ADDITIONAL_INFO(Serializable.class, SumUpAPI.Param.ADDITIONAL_INFO, SumUpAPI.Param.ADDITIONAL_INFO_OLD_1, SumUpAPI.Param.ADDITIONAL_INFO_OLD_2),
    SKIP_SUCCESS_SCREEN(Boolean.class, SumUpAPI.Param.SKIP_SUCCESS_SCREEN);

    private final Class mType;
    private final String[] mNames;

    /**
     * The order of names matters, because the first one becomes the canonical name. Every constant
     * passes at least one name, so index 0 in canonicalName always exists.
     */
    ApiParameter(Class type, String... names) {
        mType = type;
        mNames = names;
    }

    public String canonicalName() {
        return mNames[0];
    }

    /**
     * The class is raw and only informational here: BigDecimal for AMOUNT and TIP_AMOUNT, Boolean
     * for SKIP_SUCCESS_SCREEN, and Serializable for ADDITIONAL_INFO.
     */
    public Class getType() {
        return mType;
    }

    /**
     * Walks every name of the constant in declaration order and stops at the first equal one. For
     * example, a key equal to AMOUNT_OLD_1 matches AMOUNT, even though AMOUNT's canonicalName
     * returns the TOTAL key.
     */
    public boolean nameMatches(String key) {
        for (String name : mNames) {
            if (name.equals(key)) {
                return true;
            }
        }
        return false;
    }
}

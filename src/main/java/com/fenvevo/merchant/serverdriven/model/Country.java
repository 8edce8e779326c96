package com.fenvevo.merchant.serverdriven.model;

import android.text.TextUtils;

import com.fenvevo.merchant.validators.CountryValidationRule;

import java.io.Serializable;

/**
 * The phone number rules of one country as the server sends them, e.g. {"country_code": "GB",
 * "international_prefix": "00", "country_prefix": "44", "national_trunk": "0",
 * "mobile_prefix_regex": "7", "subscriber_number_length_min": 9,
 * "subscriber_number_length_max": 9}.
 */
public class Country implements CountryValidationRule, Serializable {

    private String mCountryCode;
    private String mInternationalPrefix;
    private String mCountryPrefix;
    private String mNationalTrunk;
    private String mMobilePrefixRegex;
    private int mSubscriberNumberLengthMin;
    private int mSubscriberNumberLengthMax;

    public String getCountryCode() {
        return mCountryCode;
    }

    @Override
    public String getInternationalPrefix() {
        return mInternationalPrefix;
    }

    @Override
    public String getCountryPrefix() {
        return mCountryPrefix;
    }

    @Override
    public String getNationalTrunk() {
        return mNationalTrunk;
    }

    @Override
    public String getMobilePrefixRegex() {
        return mMobilePrefixRegex;
    }

    @Override
    public int getSubscriberNumberLengthMin() {
        return mSubscriberNumberLengthMin;
    }

    @Override
    public int getSubscriberNumberLengthMax() {
        return mSubscriberNumberLengthMax;
    }

    /**
     * True when the server sent no calling code, so no number can be normalised with this rule.
     */
    @Override
    public boolean isEmpty() {
        return TextUtils.isEmpty(mCountryPrefix);
    }
}

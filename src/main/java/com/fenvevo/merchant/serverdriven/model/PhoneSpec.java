/*
 * Holds the list of country phone specs and the local country, and finds the spec for a country
 * code case-insensitively. Lookups go through getValidationRuleForCountry, which caches every
 * result, including misses, in a lazily created map.
 */
package com.fenvevo.merchant.serverdriven.model;

import android.text.TextUtils;

import com.fenvevo.android.logging.Log;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhoneSpec implements Serializable {

    /**
     * Defaults to an immutable empty list so a lookup before setCountries finds nothing instead of
     * failing.
     */
    private List<Country> mCountries = Collections.EMPTY_LIST;

    private Country mLocalCountry;

    private Map<String, Country> mMap;

    public PhoneSpec() {
    }

    public Country getLocalCountry() {
        // Only logs when the local country is null or has an empty code; the value is still
        // returned, so callers can receive null.
        if (mLocalCountry == null || TextUtils.isEmpty(mLocalCountry.getCountryCode())) {
            Log.e("Local country spec is null or otherwise invalid!");
        }
        return mLocalCountry;
    }

    public List<Country> getCountries() {
        return mCountries;
    }

    protected void setLocalCountry(Country localCountry) {
        mLocalCountry = localCountry;
    }

    protected void setCountries(List<Country> countries) {
        mCountries = countries;
    }

    public Country getValidationRuleForCountry(final String country) {
        // The cache map is created on the first lookup.
        if (mMap == null) {
            mMap = new HashMap<>();
        }
        // containsKey rather than a null check means a miss is cached too: looking up "xx" with no
        // matching spec stores null, and the next call returns that null without searching again.
        // Cached entries are kept across later setCountries calls.
        if (!mMap.containsKey(country)) {
            mMap.put(country, findRuleFor(country));
        }
        return mMap.get(country);
    }

    private Country findRuleFor(String country) {
        for (Country countrySpec : mCountries) {
            // The first spec whose code equals the argument ignoring case wins, so "de" matches a
            // spec with code "DE".
            if (countrySpec.getCountryCode().equalsIgnoreCase(country)) {
                return countrySpec;
            }
        }
        return null;
    }
}

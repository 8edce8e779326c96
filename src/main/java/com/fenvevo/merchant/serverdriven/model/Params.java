package com.fenvevo.merchant.serverdriven.model;

import com.fenvevo.android.logging.Log;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * this class represents the event parameters, that can be either one of Key enum's value or an additional parameters specified in
 * field mapping.
 */
public class Params implements Serializable {

    /**
     * Every key is stored lower-cased: Key names through put(Key, ...), and unmatched field refs
     * through the fallback in putPropertyByFieldRef.
     */
    private Map<String, Object> mParams = new HashMap();

    public Params() {
    }

    public Params(Key key, Object value) {
        this();
        put(key, value);
    }

    public void put(Key key, Object value) {
        mParams.put(key.name().toLowerCase(), value);
    }

    public void putPropertyByFieldRef(String fieldRef, Object value) {
        // Field refs match Key names regardless of case, e.g. "switch_ref" resolves to SWITCH_REF
        // and is stored as "switch_ref". Unknown refs are logged and then stored lower-cased.
        Key key = findMatchingKeyValue(fieldRef.toUpperCase());
        if (key != null) {
            put(key, value);
        } else {
            mParams.put(fieldRef.toLowerCase(), value);
        }
    }

    public boolean hasKey(Key key) {
        return mParams.containsKey(key.name().toLowerCase());
    }

    /**
     * Returns the map's live key set, not a copy.
     */
    public Collection<String> getKeys() {
        return mParams.keySet();
    }

    public Object get(Key key) {
        return mParams.get(key.name().toLowerCase());
    }

    /**
     * PassThroughKey values are never matched on write; they arrive through the unknown-ref
     * fallback, e.g. "INSTALLMENTS" is stored as "installments".
     */
    public Object get(PassThroughKey key) {
        return mParams.get(key.name().toLowerCase());
    }

    /**
     * Key is used as given, with no case folding, so callers must pass the lower-cased form.
     */
    public Object get(String key) {
        return mParams.get(key);
    }

    public boolean isEmpty() {
        return mParams.isEmpty();
    }

    /**
     * valueOf is case-sensitive, so the ref must already be upper-cased. A miss logs an error and
     * yields null.
     */
    private Key findMatchingKeyValue(String fieldRef) {
        try {
            return Key.valueOf(fieldRef);
        } catch (IllegalArgumentException ex) {
            Log.e("Unknown key from field mapping: " + fieldRef);
            return null;
        }
    }

    /**
     * Entries that lower-case to the same key overwrite each other, and the last one in the source
     * map's iteration order wins.
     */
    public void put(Map<String, Object> keys) {
        Set<Map.Entry<String, Object>> entrySet = keys.entrySet();

        for (Map.Entry<String, Object> keyEntry : entrySet) {
            String key = keyEntry.getKey();
            Object val = keyEntry.getValue();

            putPropertyByFieldRef(key, val);
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        Set<Map.Entry<String, Object>> entrySet = mParams.entrySet();
        for (Map.Entry<String, Object> keyEntry : entrySet) {
            String key = keyEntry.getKey();
            Object val = keyEntry.getValue();
            // Each entry renders as "{key:value},", trailing comma included, in HashMap order.
            builder.append("{").append(key).append(":").append(val).append("},");
        }

        return builder.toString();
    }

    /**
     * Checks whether a parameter is a known event parameter
     *
     * @param key {@code String} the parameter to be checked
     * @return {@code true} if the key matches one of the {@link Key} values.
     */
    public boolean isKnownKeyParam(String key) {
        // Keys are stored lower-cased, so the lookup upper-cases them as putPropertyByFieldRef
        // does; a miss logs an error.
        return findMatchingKeyValue(key.toUpperCase()) != null;
    }


    public enum Key {
        SWITCH_REF,
        SWITCH_VALUE,
        CUSTOMER_MOBILE_PHONE,
        CUSTOMER_EMAIL_ADDRESS,
        PAYMENT_TYPE,
        SIGNATURE,
        TRANSACTION_CODE
    }

    public enum PassThroughKey {
        INSTALLMENTS
    }

}

// Stand-in for the payment server: small helpers for reading request parameters.
package com.fenvevo.stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Reads values out of request parameters that may arrive as strings or numbers (the SDK sends
 * amounts as strings and ids as numbers).
 */
final class Json {

    private Json() {
    }

    /** The value as a string, or null when it is absent or JSON null. */
    static String string(JsonObject object, String key) {
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) {
            return null;
        }
        JsonElement value = object.get(key);
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    /** The value as a decimal, or null when it is absent or empty. */
    static BigDecimal decimal(JsonObject object, String key) {
        String value = string(object, key);
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        return new BigDecimal(value.trim());
    }

    /** The value as an int, or the default when it is absent. */
    static int integer(JsonObject object, String key, int defaultValue) {
        String value = string(object, key);
        return value == null ? defaultValue : new BigDecimal(value).intValue();
    }

    static JsonObject object(JsonObject object, String key) {
        if (object == null || !object.has(key) || !object.get(key).isJsonObject()) {
            return null;
        }
        return object.getAsJsonObject(key);
    }

    /** Amounts are kept to the cent. */
    static BigDecimal cents(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP);
    }
}

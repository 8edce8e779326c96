/*
 * Gson calls create for each type it needs to convert. For an enum it builds the lower-case lookup
 * table once and returns an adapter that reads through that table and writes with the same
 * lower-casing.
 */
package com.fenvevo.merchant.Network.json;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Enums travel as their lower-case names: Directive.Api.TXGW_ECOM_READER is "txgw_ecom_reader".
 * Reading ignores case, and a name that matches no constant reads as null.
 */
public class LowercaseEnumTypeAdapterFactory implements TypeAdapterFactory {

    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        Class<T> rawType = (Class<T>) type.getRawType();
        // Anything else is left to the other adapters.
        if (!rawType.isEnum()) {
            return null;
        }

        // Filled once per enum type, so each read is a single map lookup. Two constants that
        // differ only in case get the same key, and the later one wins.
        final Map<String, T> lowercaseToConstant = new HashMap<>();
        for (T constant : rawType.getEnumConstants()) {
            lowercaseToConstant.put(toLowercase(constant), constant);
        }

        return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter out, T value) throws IOException {
                if (value == null) {
                    out.nullValue();
                } else {
                    out.value(toLowercase(value));
                }
            }

            @Override
            public T read(JsonReader reader) throws IOException {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    return null;
                }
                // Lower-casing the input lets "TXGW_Ecom_Reader" match txgw_ecom_reader. A name
                // that matches no constant gets null from the map rather than an exception.
                return lowercaseToConstant.get(reader.nextString().toLowerCase(Locale.US));
            }
        };
    }

    private static String toLowercase(Object constant) {
        return ((Enum) constant).name().toLowerCase(Locale.US);
    }
}

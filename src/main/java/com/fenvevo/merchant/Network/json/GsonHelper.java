/*
 * Wraps one shared Gson instance to turn JSON text or org.json objects into model classes, and
 * models back into text. Every method rejects null input. Any failure, including that null check
 * and Gson syntax errors, is funnelled into a single JsonParsingException that carries the
 * original exception as its cause.
 */
package com.fenvevo.merchant.Network.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.fenvevo.merchant.serverdriven.model.RpcResult;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class GsonHelper implements JsonHelper {

    private final Gson mGson;

    /**
     * Package-private, so instances are created within this package. The field naming strategy and
     * enum adapter factory registered here apply to every parse and serialization below.
     */
    GsonHelper() {
        mGson = new GsonBuilder().setFieldNamingStrategy(new SumUpFieldNamingStrategy())
                .registerTypeAdapterFactory(new LowercaseEnumTypeAdapterFactory())
                .create();
    }

    @Override
    public RpcResult parseResult(String json) throws JsonParsingException {
        try {
            if (json == null) {
                // Thrown inside the try so that the catch below wraps it like any other failure.
                throw new GsonParsingNullException();
            }
            return mGson.fromJson(json, RpcResult.class);
        } catch (Exception e) {
            throw new JsonParsingException(e.getMessage(), e);
        }
    }

    @Override
    public <T> T parseModel(String json, Class<T> klass) throws JsonParsingException {
        try {
            if (json == null) {
                throw new GsonParsingNullException();
            }
            return mGson.fromJson(json, klass);
        } catch (Exception e) {
            throw new JsonParsingException(e.getMessage(), e);
        }
    }

    @Override
    public <T> List<T> parseModelList(String json, Class<T[]> klass) throws JsonParsingException {
        try {
            if (json == null) {
                throw new GsonParsingNullException();
            }
            // Gson fills an array of the element type, and Arrays.asList wraps it as a fixed-size
            // list, so calling add or remove on the result throws UnsupportedOperationException.
            return Arrays.asList(mGson.fromJson(json, klass));
        } catch (Exception e) {
            throw new JsonParsingException(e.getMessage(), e);
        }
    }

    @Override
    public <T> T parse(JSONObject jsonObject, Class<T> klass) throws JsonParsingException {
        try {
            if (jsonObject == null) {
                throw new GsonParsingNullException();
            }
            // The org.json object is serialized to text and parsed again, so it goes through the
            // same naming and enum rules as string input.
            return mGson.fromJson(jsonObject.toString(), klass);
        } catch (Exception e) {
            throw new JsonParsingException(e.getMessage(), e);
        }
    }

    @Override
    public String toJsonString(Object object) throws JsonParsingException {
        try {
            if (object == null) {
                throw new GsonParsingNullException();
            }
            return mGson.toJson(object);
        } catch (Exception e) {
            throw new JsonParsingException(e.getMessage(), e);
        }
    }
}

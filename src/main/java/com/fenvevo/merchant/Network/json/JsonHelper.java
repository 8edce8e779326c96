package com.fenvevo.merchant.Network.json;

import com.fenvevo.merchant.serverdriven.model.RpcResult;

import java.util.List;

import org.json.JSONObject;

/**
 * Turns JSON into the app's models and back. Every failure is reported as a
 * {@link JsonParsingException}.
 */
public interface JsonHelper {

    RpcResult parseResult(String json) throws JsonParsingException;

    <T> T parseModel(String json, Class<T> klass) throws JsonParsingException;

    <T> List<T> parseModelList(String json, Class<T[]> klass) throws JsonParsingException;

    <T> T parse(JSONObject jsonObject, Class<T> klass) throws JsonParsingException;

    String toJsonString(Object object) throws JsonParsingException;
}

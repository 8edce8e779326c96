/*
 * Watches OkHttp responses for one domain and sends a backend log when a JSON result carries both
 * pending reader requests and a signature screen. intercept always proceeds with the request first
 * and skips URLs that don't contain the domain. It then reads the whole JSON body into memory,
 * inspects result.reader.requests and result.show_screen, and returns a rebuilt response with the
 * same bytes so later consumers can still read the body. The LogUtils instance can be injected
 * through the second constructor.
 */
package com.fenvevo.merchant.Network;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fenvevo.merchant.util.LogUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/*
 * Interceptor adding a backend log when a JSON response from the given domain contains both:
 * - requests for the reader
 * - a show_screen value pointing to the signature screen
 */
public class ScreenAndReaderCommandsInterceptor implements Interceptor {
    private LogUtils mLogUtils;
    private String mDomain;

    public ScreenAndReaderCommandsInterceptor(String domain) {
        this(new LogUtils(), domain);
    }

    public ScreenAndReaderCommandsInterceptor(LogUtils logUtils, String domain) {
        mLogUtils = logUtils;
        mDomain = domain;
    }

    @Override
    public okhttp3.Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);

        // Matching is a plain substring test on the full URL, so the domain also matches when it
        // appears in the path or query.
        if (!request.url().toString().contains(mDomain)) {
            return response;
        }

        ResponseBody body = response.body();
        if (body != null && isJsonResponse(body)) {
            // bytes() consumes the one-shot body stream, which is why a new body is built from
            // these bytes before returning.
            byte[] bodyBytes = body.bytes();

            String stringResponse = new String(bodyBytes, "UTF-8");

            JsonParser parser = new JsonParser();
            JsonElement jsonElement = parser.parse(stringResponse);

            if(jsonElement instanceof JsonObject) {
                JsonElement resultElement = ((JsonObject) jsonElement).get("result");
                if (resultElement instanceof JsonObject) {
                    JsonObject result = (JsonObject) resultElement;

                    // A reader that is not an object, requests that are not an array and a
                    // show_screen that is not a string, number or boolean are not logged.
                    JsonObject reader = result.get("reader") instanceof JsonObject ? (JsonObject) result.get("reader") : null;
                    if (reader != null) {
                        JsonArray requests = reader.get("requests") instanceof JsonArray ? (JsonArray) reader.get("requests") : null;
                        if (requests != null && requests.size() > 0) {
                            JsonElement showScreen = result.get("show_screen");
                            // getAsString also turns a number or boolean primitive into text. The
                            // match is case-sensitive, so "signature_screen" is logged but
                            // "Signature" is not.
                            if (showScreen != null && showScreen.isJsonPrimitive() && showScreen.getAsString().contains("signature")) {

                                JsonObject logContent = new JsonObject();
                                logContent.addProperty("url", request.url().toString());
                                logContent.add("requests", requests);
                                logContent.addProperty("show_screen", showScreen.getAsString());

                                mLogUtils.logToBackend(
                                        "Received both reader and signature screen in the same response: " + logContent);
                            }
                        }
                    }
                }
            }

            // The replacement body keeps the original content type. Responses with no body or a
            // non-JSON type skip this and are returned untouched.
            return response.newBuilder()
                    .body(ResponseBody.create(body.contentType(), bodyBytes))
                    .build();
        }

        return response;
    }

    private boolean isJsonResponse(ResponseBody responseBody) {
        // Any content type whose text contains "json", such as application/json or
        // application/problem+json, counts as JSON.
        return responseBody != null && responseBody.contentType() != null &&
                responseBody.contentType().toString().contains("json");
    }
}

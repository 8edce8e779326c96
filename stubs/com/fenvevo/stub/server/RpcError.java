// Stand-in for the payment server: a JSON-RPC error answer of the stand-in server.
package com.fenvevo.stub.server;

import com.google.gson.JsonObject;

/**
 * Thrown by a method handler to answer with {"error": {"code", "message", "data": {...}}}. The data
 * always names the endpoint the error belongs to; "general" with codes 1 to 3 tells the SDK that its
 * access token is no longer valid.
 */
public class RpcError extends Exception {

    public static final String ENDPOINT_GENERAL = "general";

    /** No access token was sent. */
    public static final int CODE_TOKEN_MISSING = 1;
    /** The access token sent is not one the server issued. */
    public static final int CODE_TOKEN_INVALID = 2;
    /** The access token was issued but has expired. */
    public static final int CODE_TOKEN_EXPIRED = 1000;
    /** Wrong e-mail or password. */
    public static final int CODE_INVALID_CREDENTIALS = 1001;
    /** The affiliate key sent is not the merchant's. */
    public static final int CODE_INVALID_AFFILIATE_KEY = 1002;
    /** The foreign transaction id was already used by an earlier payment. */
    public static final int CODE_DUPLICATE_FOREIGN_TRANSACTION_ID = 1006;
    /** A parameter is missing or does not name anything the server knows. */
    public static final int CODE_INVALID_PARAMETER = 1100;
    /** The method is not one the server answers. */
    public static final int CODE_UNKNOWN_METHOD = -32601;

    private final int mCode;
    private final String mEndpointName;

    public RpcError(int code, String message, String endpointName) {
        super(message);
        mCode = code;
        mEndpointName = endpointName;
    }

    public JsonObject toJson() {
        JsonObject data = new JsonObject();
        data.addProperty("endpoint_name", mEndpointName);
        data.addProperty("message", getMessage());
        JsonObject error = new JsonObject();
        error.addProperty("code", mCode);
        error.addProperty("message", getMessage());
        error.add("data", data);
        return error;
    }
}

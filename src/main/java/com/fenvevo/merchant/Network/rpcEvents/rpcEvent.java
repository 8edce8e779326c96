package com.fenvevo.merchant.Network.rpcEvents;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.Network.json.JsonParsingException;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.merchant.serverdriven.model.Error;

import org.json.JSONObject;

/**
 * The answer to one rpcAction, built from the JSON-RPC response
 * {"id": ..., "result": ...} or {"id": ..., "error": {"code": ..., "message": ..., "data": {...}}}.
 * A response that carries an "error" object is an error, whatever else it holds. Errors made on
 * the device (see JsonRpcClient) also carry "isIOException" inside the error.
 */
public class rpcEvent {

    private final JSONObject mResponse;
    private final JSONObject mError;
    /**
     * The error object read as a model. Parsed on the first getError call.
     */
    private Error mParsedError;

    public rpcEvent(JSONObject response) {
        mResponse = response;
        mError = jsonUtil.getJSONObject(response, "error");
    }

    public boolean isError() {
        return mError != null;
    }

    /**
     * The "result" member when it is an object, otherwise null (for example for "ok", a boolean or
     * an array).
     */
    public JSONObject getResultObject() {
        return jsonUtil.getJSONObject(mResponse, "result");
    }

    /**
     * The "result" member as text: an object or array gives its JSON, "ok" gives "ok". Null when
     * there is no result, as for errors.
     */
    public String getResultString() {
        return jsonUtil.getString(mResponse, "result");
    }

    public JSONObject getErrorAsJson() {
        return mError;
    }

    /**
     * 0 when the response is not an error or the error has no code.
     */
    public int getErrorCode() {
        return jsonUtil.getInt(mError, "code");
    }

    /**
     * The error's "message", meant for the user. Null when the response is not an error.
     */
    public String getPrintableErrorMessage() {
        return jsonUtil.getString(mError, "message");
    }

    /**
     * The whole error object as text, for logs. Null when the response is not an error.
     */
    public String getTechnicalErrorMessage() {
        return mError != null ? mError.toString() : null;
    }

    /**
     * True for errors raised on the device because the server could not be reached.
     */
    public boolean isIOError() {
        return jsonUtil.getBool(mError, "isIOException");
    }

    /**
     * The error object as a model, with its data and proposal. Null when the response is not an
     * error or the error cannot be read.
     */
    public Error getError() {
        if (mParsedError == null && mError != null) {
            try {
                mParsedError = JsonHelperFactory.getParser().parse(mError, Error.class);
            } catch (JsonParsingException e) {
                Log.e("Could not parse error: " + mError, e);
            }
        }
        return mParsedError;
    }

    /**
     * The server's id of the transaction this answer is about: "transaction_id" of the result, or
     * of the error's data for an error.
     */
    public String getTransactionId() {
        if (isError()) {
            return jsonUtil.getString(mError, "data.transaction_id");
        }
        return jsonUtil.getString(getResultObject(), "transaction_id");
    }
}

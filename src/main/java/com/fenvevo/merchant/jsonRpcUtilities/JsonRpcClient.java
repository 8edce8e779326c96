/*
 * Sends a JSON-RPC 2.0 call for an rpcAction through a subclass-supplied transport and hands back
 * a JSON object instead of throwing. callObject builds the request with setJsonRpcActionAttributes
 * and passes it to doJSONRequest. On JsonRpcException it builds an error response carrying the
 * same id.
 */
package com.fenvevo.merchant.jsonRpcUtilities;

import com.fenvevo.merchant.Network.rpcActions.rpcAction;
import com.fenvevo.merchant.Network.rpcProtocol;

import org.json.JSONObject;

public abstract class JsonRpcClient implements rpcProtocol {

	/**
	 * Call a backend method. Failures are turned into a JSON-RPC error response.
	 */
	public JSONObject callObject(rpcAction action) {
		JSONObject jsonRequest = new JSONObject();
		setJsonRpcActionAttributes(action, jsonRequest);
		JSONObject ret = null;
		try {
			// The action's method name goes out twice: once as the JSON "method" field and once as
			// the relativeUrl argument of doJSONRequest.
			ret = doJSONRequest(jsonRequest, action.getTargetApi(), action.getMethod(), action.getBaseUrl());
		} catch (JsonRpcException e) {
			// The error object repeats the message inside "data" and adds the exception's code and
			// I/O flag, so callers read one shape for every failure.
			JSONObject error = new JSONObject();
			JSONObject data = new JSONObject();
			jsonUtil.setString(data, "message", e.getMessage());
			jsonUtil.setObject(error, "data", data);
			jsonUtil.setString(error, "message", e.getMessage());
			jsonUtil.setInt(error, "code", e.getErrorCode());
			jsonUtil.setBool(error, "isIOException", e.isIOException());
			
			ret = new JSONObject();
			jsonUtil.setString(ret, "id", action.getRpcId());
			jsonUtil.setObject(ret, "error", error);
		}

		return ret;
	}

	/**
	 * Do the JSON-RPC request.
	 */
	protected abstract JSONObject doJSONRequest(JSONObject jsonObject, String api, String relativeUrl, String baseUrl) throws JsonRpcException;

	/**
	 * Method to set up a JSON-RPC protocol request
	 */
	private static void setJsonRpcActionAttributes(rpcAction action, JSONObject jsonRequest) {
		jsonUtil.setString(jsonRequest, "id", action.getRpcId());
		jsonUtil.setString(jsonRequest, "method", action.getMethod());
		jsonUtil.setString(jsonRequest, "jsonrpc", "2.0");
		JSONObject params = action.jsonObject();
		if (params != null) {
			jsonUtil.setObject(jsonRequest, "params", params);
		}
	}
}

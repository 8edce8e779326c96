package com.fenvevo.merchant.Network.rpcEvents;

import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import org.json.JSONObject;

/**
 * Answer to login: the result object holds the new "access_token".
 */
public class rpcEventLogin extends rpcEvent {

    public rpcEventLogin(JSONObject object) {
        super(object);
    }

    public String getAccessToken() {
        return jsonUtil.getString(getResultObject(), "access_token");
    }
}

package com.fenvevo.merchant.Network.rpcEvents;

import org.json.JSONObject;

/**
 * Answer to requestReceipt. Only success or error matters.
 */
public class rpcEventRequestReceipt extends rpcEvent {

    public rpcEventRequestReceipt(JSONObject object) {
        super(object);
    }
}

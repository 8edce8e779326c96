package com.fenvevo.merchant.Network.rpcEvents;

import org.json.JSONObject;

/**
 * Answer to deleteProduct. Only success or error matters.
 */
public class rpcEventDeleteProduct extends rpcEvent {

    public rpcEventDeleteProduct(JSONObject object) {
        super(object);
    }
}

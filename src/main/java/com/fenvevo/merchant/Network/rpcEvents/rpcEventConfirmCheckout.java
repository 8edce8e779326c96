package com.fenvevo.merchant.Network.rpcEvents;

import org.json.JSONObject;

/**
 * Answer to confirmCheckout. Only success or error matters.
 */
public class rpcEventConfirmCheckout extends rpcEvent {

    public rpcEventConfirmCheckout(JSONObject object) {
        super(object);
    }
}

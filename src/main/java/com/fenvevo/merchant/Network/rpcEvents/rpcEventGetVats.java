package com.fenvevo.merchant.Network.rpcEvents;

import org.json.JSONObject;

/**
 * Answer carrying the VAT rates, e.g. to updateVats.
 */
public class rpcEventGetVats extends rpcEvent {

    public rpcEventGetVats(JSONObject object) {
        super(object);
    }
}

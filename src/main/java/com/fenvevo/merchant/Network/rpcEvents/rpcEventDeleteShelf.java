package com.fenvevo.merchant.Network.rpcEvents;

import org.json.JSONObject;

/**
 * Answer to deleteShelf. Only success or error matters.
 */
public class rpcEventDeleteShelf extends rpcEvent {

    public rpcEventDeleteShelf(JSONObject object) {
        super(object);
    }
}

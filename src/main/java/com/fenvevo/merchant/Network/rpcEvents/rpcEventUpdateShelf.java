package com.fenvevo.merchant.Network.rpcEvents;

import org.json.JSONObject;

/**
 * Answer to updateShelf; the result object is the shelf as the server stored it.
 */
public class rpcEventUpdateShelf extends rpcEvent {

    public rpcEventUpdateShelf(JSONObject object) {
        super(object);
    }
}

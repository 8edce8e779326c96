package com.fenvevo.merchant.Network.rpcEvents;

import org.json.JSONObject;

/**
 * Answer to log. Only success or error matters.
 */
public class rpcEventLog extends rpcEvent {

    public rpcEventLog(JSONObject object) {
        super(object);
    }
}

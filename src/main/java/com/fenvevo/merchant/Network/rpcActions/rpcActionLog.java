/*
 * Builds an info-level "log" request for the "common" API. The message is either a plain string or
 * a JSON object, depending on which constructor is called.
 */
package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventLog;

import org.json.JSONObject;

public class rpcActionLog extends rpcAction {

    private static final String COMMAND = "log";

    public rpcActionLog(String message) {
        super(COMMAND, "common");

        // The level is fixed at "info"; neither constructor accepts another level.
        addKV("log_level", "info");
        addKV("message", message);
    }

    public rpcActionLog(JSONObject json) {
        super(COMMAND, "common");

        addKV("log_level", "info");
        addKV("message", json);
    }

    @Override
    public Class<? extends rpcEvent> getEventClass() {
        return rpcEventLog.class;
    }
}

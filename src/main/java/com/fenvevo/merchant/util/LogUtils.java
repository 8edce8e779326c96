/*
 * Sends a plain-text or JSON log message to the backend by posting an rpcActionLog through the
 * shared rpcManager, passing null as the second argument. The instance methods only forward to the
 * static ones.
 */
package com.fenvevo.merchant.util;

import com.fenvevo.merchant.Network.rpcActions.rpcActionLog;
import com.fenvevo.merchant.Network.rpcManager;

import org.json.JSONObject;

public class LogUtils {

    public static final String STONE_LOG = "stone";

    public void logToBackend(String message) {
        sendLogToBackend(message);
    }

    public void logToBackend(JSONObject object) {
        sendLogToBackend(object);
    }

    public static void sendLogToBackend(String message) {
        rpcManager.Instance().postAction(new rpcActionLog(message), null);
    }

    public static void sendLogToBackend(JSONObject message) {
        rpcManager.Instance().postAction(new rpcActionLog(message), null);
    }

}

/*
 * Builds the app selection request for an EMV transaction, converting the selection map to a JSON
 * object that is sent under the reader key.
 */
package com.fenvevo.merchant.Network.rpcActions.emv;

import java.util.Map;

import org.json.JSONObject;

public class rpcActionAppSelection extends rpcActionEmvBase {
    public rpcActionAppSelection(String txId, Map<String, Object> appSelectionMap) {
        super("select_app", txId);
        JSONObject obj = new JSONObject(appSelectionMap);
        addKV(PARAM_READER, obj);
    }
}

package com.fenvevo.merchant.Network.rpcEvents;

import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import org.json.JSONObject;

/**
 * Answer to getTransactionStatus. Once the transaction is final the result may also carry the
 * "screens" to show next.
 */
public class rpcEventGetTransactionStatus extends rpcEventTransactionInfo {

    public rpcEventGetTransactionStatus(JSONObject object) {
        super(object);
    }

    public boolean hasScreens() {
        return jsonUtil.getArrayObjectOrNull(getResultObject(), "screens") != null;
    }
}

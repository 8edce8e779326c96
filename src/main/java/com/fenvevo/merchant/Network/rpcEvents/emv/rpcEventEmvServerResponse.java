package com.fenvevo.merchant.Network.rpcEvents.emv;

import com.fenvevo.merchant.Network.rpcEvents.rpcEventTransactionInfo;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import org.json.JSONObject;

/**
 * Answer of the transaction gateway to a card payment step. Besides the transaction fields its
 * result carries "tx_id", the gateway's id of the payment, which the next steps send back.
 */
public class rpcEventEmvServerResponse extends rpcEventTransactionInfo {

    public rpcEventEmvServerResponse(JSONObject object) {
        super(object);
    }

    /**
     * Null when the result has no "tx_id".
     */
    public String getTxId() {
        return jsonUtil.getString(getResultObject(), "tx_id");
    }
}

/*
 * Builds the send_signature request for a transaction, nesting the signature JSON inside a tx
 * object rather than at the top level.
 */
package com.fenvevo.merchant.Network.rpcActions.emv;

import org.json.JSONObject;

public class rpcActionSendSignature extends rpcActionEmvBase {
    public rpcActionSendSignature(String txId, JSONObject signature) {
        super("send_signature", txId);
        JSONObject txObj = new JSONObject();
        addKV(txObj, "signature", signature);
        addKV("tx", txObj);
    }
}

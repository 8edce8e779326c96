package com.fenvevo.merchant.Network.rpcEvents;

import org.json.JSONObject;

/**
 * Answer to cancelCheckout, about the cancelled transaction.
 */
public class rpcEventCancelCheckout extends rpcEventTransactionInfo {

    public rpcEventCancelCheckout(JSONObject object) {
        super(object);
    }
}

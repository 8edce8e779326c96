/*
 * Builds the "cancelCheckout" request for the "payment" API, identifying the checkout only by the
 * integer client transaction id given to the constructor.
 */
package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Network.rpcEvents.rpcEventCancelCheckout;

public class rpcActionCancelCheckout extends rpcAction {

    private static final String COMMAND = "cancelCheckout";

    public rpcActionCancelCheckout(int clientTransactionId) {
        super(COMMAND, "payment");

        addKV("transaction_id", clientTransactionId);
    }

    @Override
    public Class getEventClass() {
        return rpcEventCancelCheckout.class;
    }
}

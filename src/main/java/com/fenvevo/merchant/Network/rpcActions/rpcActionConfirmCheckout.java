/*
 * Builds the "confirmCheckout" request for the "payment" API, reporting a final status for an
 * integer client transaction id.
 */
package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventConfirmCheckout;

public class rpcActionConfirmCheckout extends rpcAction {

    private static final String COMMAND = "confirmCheckout";

    public rpcActionConfirmCheckout(int clientTransactionId, TransactionStatus status) {
        super(COMMAND, "payment");

        addKV("transaction_id", clientTransactionId);
        // The status enum's numeric code is sent as a decimal string; for example, code 2 becomes
        // "2".
        addKV("status", Integer.toString(status.getCode()));
    }

    @Override
    public Class<? extends rpcEvent> getEventClass() {
        return rpcEventConfirmCheckout.class;
    }
}

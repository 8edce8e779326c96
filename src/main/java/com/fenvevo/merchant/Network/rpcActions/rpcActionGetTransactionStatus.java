/*
 * Builds the "getTransactionStatus" request for the "payment" API. Unlike cancel and confirm, the
 * client transaction id here is a string, sent under "client_transaction_id".
 */
package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetTransactionStatus;

public class rpcActionGetTransactionStatus extends rpcAction {

    private static final String COMMAND = "getTransactionStatus";

    public rpcActionGetTransactionStatus(String clientTransactionId) {
        super(COMMAND, "payment");

        addKV("client_transaction_id", clientTransactionId);
    }

    @Override
    public Class getEventClass() {
        return rpcEventGetTransactionStatus.class;
    }
}

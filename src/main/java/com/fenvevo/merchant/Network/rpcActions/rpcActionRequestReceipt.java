/*
 * Builds the "requestReceipt" request for the "payment" API for a transaction code, with an email,
 * an optional phone and any extra fields the caller supplies.
 */
package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Network.rpcEvents.rpcEventRequestReceipt;

import java.util.Map;

public class rpcActionRequestReceipt extends rpcAction {

    private static final String COMMAND = "requestReceipt";

    public rpcActionRequestReceipt(Map<String, Object> params, String transactionCode, String email, String phone) {
        super(COMMAND, "payment");

        addKV("transaction_code", transactionCode);
        addKV("email", email);
        // Only the phone is optional; a null email is still passed to addKV.
        if (phone != null) {
            addKV("phone", phone);
        }

        // Extra params are added last and may reuse keys set above; a null map adds nothing.
        addParams(params);
    }

    private void addParams(Map<String, Object> params) {
        if (params == null) {
            return;
        }
        for (Map.Entry<String, Object> entry: params.entrySet()) {
            addKV(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public Class getEventClass() {
        return rpcEventRequestReceipt.class;
    }
}

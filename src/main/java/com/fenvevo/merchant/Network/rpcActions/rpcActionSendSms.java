/*
 * Builds the "sendCheckoutSms" request for the "sms" API, pairing a destination phone number with
 * a transaction code.
 */
package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Network.rpcEvents.rpcEventSendSms;

public class rpcActionSendSms extends rpcAction {

    private static final String COMMAND = "sendCheckoutSms";

    public rpcActionSendSms(String phoneNumber, String transactionCode) {
        super(COMMAND, "sms");

        addKV("phone_number", phoneNumber);
        addKV("transaction_code", transactionCode);
    }

    @Override
    public Class getEventClass() {
        return rpcEventSendSms.class;
    }
}

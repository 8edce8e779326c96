package com.fenvevo.merchant.events;

import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Params;

/**
 * Sends the cardholder's signature of the running payment; the params hold it under
 * Params.Key.SIGNATURE.
 */
public class SendSignatureEvent extends PaymentEvent {

    private final Params mParams;

    public SendSignatureEvent(Params params, RpcEventProgressHelper.RpcEventHandler handler) {
        super(handler);
        mParams = params;
    }

    public Params getParams() {
        return mParams;
    }
}

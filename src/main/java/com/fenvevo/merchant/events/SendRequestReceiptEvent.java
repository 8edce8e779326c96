package com.fenvevo.merchant.events;

import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Params;

/**
 * Asks the server to send the receipt to the e-mail address and phone number in the params.
 */
public class SendRequestReceiptEvent extends DynamicCheckoutEvent {

    private final Params mParams;

    public SendRequestReceiptEvent(Directive directive, RpcEventProgressHelper.RpcEventHandler handler, Params params) {
        super(directive, handler);
        mParams = params;
    }

    public Params getParams() {
        return mParams;
    }
}

package com.fenvevo.merchant.events;

import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;

/**
 * Cancels the running Stone reader payment at the transaction gateway.
 */
public class SendTxGwStoneCancelCheckoutRequestEvent extends DynamicCheckoutEvent {

    public SendTxGwStoneCancelCheckoutRequestEvent(Directive directive, RpcEventProgressHelper.RpcEventHandler handler) {
        super(directive, handler);
    }
}

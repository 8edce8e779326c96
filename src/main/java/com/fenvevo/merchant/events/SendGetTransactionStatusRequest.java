package com.fenvevo.merchant.events;

import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;

/**
 * Asks for the status of the order's current transaction. Without a directive the controller
 * uses the default one.
 */
public class SendGetTransactionStatusRequest extends DynamicCheckoutEvent {

    public SendGetTransactionStatusRequest(Directive directive, RpcEventProgressHelper.RpcEventHandler handler) {
        super(directive, handler);
    }
}

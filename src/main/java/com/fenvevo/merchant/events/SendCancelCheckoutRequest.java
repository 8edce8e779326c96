/*
 * Bus event asking for the current checkout to be cancelled; DynamicCheckoutEvent keeps its
 * directive and answer handler.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;

/**
 * Cancels the order's current checkout.
 */
public class SendCancelCheckoutRequest extends DynamicCheckoutEvent {

    public SendCancelCheckoutRequest(Directive directive, RpcEventProgressHelper.RpcEventHandler handler) {
        super(directive, handler);
    }
}

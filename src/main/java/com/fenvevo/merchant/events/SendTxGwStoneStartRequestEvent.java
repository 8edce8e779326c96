/*
 * Bus event carrying a directive, the handler for the gateway's answer and the data of an earlier
 * checkout response, from which the Stone payment starts.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;

/**
 * Starts the payment on a Stone reader at the transaction gateway.
 */
public class SendTxGwStoneStartRequestEvent extends TxGwCheckoutDataEvent {

    public SendTxGwStoneStartRequestEvent(Directive directive, RpcEventProgressHelper.RpcEventHandler handler,
                                          CheckoutResponseData checkoutData) {
        // TxGwCheckoutDataEvent keeps all three values; this subclass adds no state.
        super(directive, handler, checkoutData);
    }
}

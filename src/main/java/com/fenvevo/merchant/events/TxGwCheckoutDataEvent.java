package com.fenvevo.merchant.events;

import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;

/**
 * Base for transaction gateway requests that continue a checkout: they carry the data the
 * checkout response returned.
 */
public abstract class TxGwCheckoutDataEvent extends DynamicCheckoutEvent {

    private final CheckoutResponseData mCheckoutResponseData;

    public TxGwCheckoutDataEvent(Directive directive, RpcEventProgressHelper.RpcEventHandler handler,
                                 CheckoutResponseData checkoutResponseData) {
        super(directive, handler);
        mCheckoutResponseData = checkoutResponseData;
    }

    public CheckoutResponseData getCheckoutResponseData() {
        return mCheckoutResponseData;
    }
}

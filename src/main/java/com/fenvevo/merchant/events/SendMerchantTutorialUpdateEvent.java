package com.fenvevo.merchant.events;

import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Params;

/**
 * Saves the merchant's choice on a tutorial screen, e.g. not to show it again.
 */
public class SendMerchantTutorialUpdateEvent extends DynamicCheckoutEvent {

    private final Params mParams;

    public SendMerchantTutorialUpdateEvent(Directive directive, RpcEventProgressHelper.RpcEventHandler handler, Params params) {
        super(directive, handler);
        mParams = params;
    }

    public Params getParams() {
        return mParams;
    }
}

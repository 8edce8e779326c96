/*
 * Dynamic checkout event asking for an SMS to be sent, adding Params to the directive and handler
 * kept by DynamicCheckoutEvent. The params are final, while the inherited directive can still be
 * replaced.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Params;

public class SendSmsRequestEvent extends DynamicCheckoutEvent {

    private final Params mParams;

    public SendSmsRequestEvent(Directive directive, RpcEventProgressHelper.RpcEventHandler handler, Params params) {
        super(directive,handler);
        mParams = params;
    }

    public Params getParams() {
        return mParams;
    }


}

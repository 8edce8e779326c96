package com.fenvevo.merchant.events;

import com.fenvevo.merchant.helpers.RpcEventProgressHelper;

/**
 * Base for events of a running card payment; the handler receives the server's response.
 */
public abstract class PaymentEvent {

    private final RpcEventProgressHelper.RpcEventHandler mHandler;

    public PaymentEvent(RpcEventProgressHelper.RpcEventHandler handler) {
        mHandler = handler;
    }

    public final RpcEventProgressHelper.RpcEventHandler getHandler() {
        return mHandler;
    }
}

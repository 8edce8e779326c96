/*
 * Abstract base for checkout events that carry a server-driven Directive and an RpcEventHandler.
 * The handler is fixed at construction, while setDirective can replace the directive.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;

public abstract class DynamicCheckoutEvent {

    private final RpcEventProgressHelper.RpcEventHandler mHandler;

    private Directive mDirective;

    public DynamicCheckoutEvent(Directive directive, RpcEventProgressHelper.RpcEventHandler handler) {
        this.mDirective = directive;
        this.mHandler = handler;
    }

    /**
     * Both getters are final, so subclasses cannot change what they return.
     */
    public final RpcEventProgressHelper.RpcEventHandler getHandler() {
        return mHandler;
    }

    public final Directive getDirective() {
        return mDirective;
    }

    public void setDirective(Directive directive) {
        mDirective = directive;
    }
}

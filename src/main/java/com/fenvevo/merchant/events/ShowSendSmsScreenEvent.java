/*
 * Asks for the send-SMS screen, carrying the server-driven directive and the transaction code it
 * applies to; both are returned as given.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.serverdriven.model.Directive;

public class ShowSendSmsScreenEvent {

    private Directive mDirective;
    private String mTransactionCode;

    public ShowSendSmsScreenEvent(Directive directive, String txCode) {
        this.mDirective = directive;
        this.mTransactionCode = txCode;
    }

    public Directive getDirective() {
        return mDirective;
    }

    public String getTransactionCode() {
        return mTransactionCode;
    }

}

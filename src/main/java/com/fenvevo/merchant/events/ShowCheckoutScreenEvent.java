package com.fenvevo.merchant.events;

import com.fenvevo.merchant.serverdriven.model.Directive;

/**
 * Moves the checkout to the screen the directive names.
 */
public class ShowCheckoutScreenEvent {

    private final Directive mDirective;

    public ShowCheckoutScreenEvent(Directive directive) {
        mDirective = directive;
    }

    public Directive getDirective() {
        return mDirective;
    }
}

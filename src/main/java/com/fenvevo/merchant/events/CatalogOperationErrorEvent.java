/*
 * Passes an rpcEvent to subscribers as a catalog operation error; the wrapped event is returned as
 * given.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;

public class CatalogOperationErrorEvent {
    private rpcEvent mEvent;

    public CatalogOperationErrorEvent(rpcEvent event) {
        this.mEvent = event;
    }

    public rpcEvent getEvent() {
        return mEvent;
    }
}

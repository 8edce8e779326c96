/*
 * Passes to subscribers the rpcEvent that announced loaded VAT rates; the event is returned
 * unchanged.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;

public class VatRatesLoadedEvent {
    private rpcEvent mRpcEvent;

    public VatRatesLoadedEvent(rpcEvent event) {
        this.mRpcEvent = event;
    }

    public rpcEvent getRpcEvent() {
        return mRpcEvent;
    }

}

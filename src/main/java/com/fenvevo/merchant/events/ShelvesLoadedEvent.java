/*
 * Passes to subscribers the rpcEvent that announced loaded shelves; the event is returned
 * unchanged.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;

public class ShelvesLoadedEvent {
    private rpcEvent mRpcEvent;

    public ShelvesLoadedEvent(rpcEvent rpcEvent) {
        this.mRpcEvent = rpcEvent;
    }

    public rpcEvent getRpcEvent() {
        return mRpcEvent;
    }

}

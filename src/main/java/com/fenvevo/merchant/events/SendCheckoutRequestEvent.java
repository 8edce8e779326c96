package com.fenvevo.merchant.events;

import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Params;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;

/**
 * Sends the checkout. Params may be null. A checkout with reader device info (after a card was
 * read) has no directive; the controller supplies one.
 */
public class SendCheckoutRequestEvent extends DynamicCheckoutEvent {

    private final Params mParams;
    private final CardReaderDeviceInfo mDeviceInfo;

    public SendCheckoutRequestEvent(Directive directive, RpcEventProgressHelper.RpcEventHandler handler, Params params) {
        super(directive, handler);
        mParams = params;
        mDeviceInfo = null;
    }

    public SendCheckoutRequestEvent(RpcEventProgressHelper.RpcEventHandler handler, Params params, CardReaderDeviceInfo deviceInfo) {
        super(null, handler);
        mParams = params;
        mDeviceInfo = deviceInfo;
    }

    public Params getParams() {
        return mParams;
    }

    public boolean hasDeviceInfo() {
        return mDeviceInfo != null;
    }

    public CardReaderDeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }
}

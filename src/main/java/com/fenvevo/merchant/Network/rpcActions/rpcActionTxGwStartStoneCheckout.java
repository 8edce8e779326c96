package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.Network.rpcEvents.emv.rpcEventEmvServerResponse;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;

/**
 * Starts a Stone terminal payment on the transaction gateway for a checkout already created. The
 * endpoint comes from the directive, and the reply is parsed as an EMV server response event.
 */
public class rpcActionTxGwStartStoneCheckout extends rpcActionTxGwCheckout {

    public rpcActionTxGwStartStoneCheckout(CheckoutResponseData checkoutData) {
        super(null, "start", checkoutData);
    }

    @Override
    public Class<? extends rpcEvent> getEventClass() {
        return rpcEventEmvServerResponse.class;
    }
}

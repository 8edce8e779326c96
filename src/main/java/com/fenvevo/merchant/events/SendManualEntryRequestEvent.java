/*
 * Checkout data event for a manually entered card, holding the encrypted PAN next to the checkout
 * data, directive and handler kept by TxGwCheckoutDataEvent.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;

public class SendManualEntryRequestEvent extends TxGwCheckoutDataEvent {


    private final String mEncryptedPan;

    public SendManualEntryRequestEvent(String encryptedPan, CheckoutResponseData checkoutData,
                                       Directive directive, RpcEventProgressHelper.RpcEventHandler handler) {
        // The constructor takes the PAN and checkout data first, but the superclass expects
        // directive, handler, checkout data.
        super(directive,handler, checkoutData);
        this.mEncryptedPan = encryptedPan;
    }


    public String getEncryptedPan() {
        return mEncryptedPan;
    }

}

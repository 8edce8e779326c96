/*
 * Starts a manual-entry card payment: "start" goes to the "manual_entry" API with the app and id
 * from an earlier checkout response, plus the entered card details.
 */
package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventCheckout;

public class rpcActionManualEntryCheckout extends rpcActionTxGwCheckout {

    private static final String COMMAND = "start";

    public rpcActionManualEntryCheckout(String cardDetails,
                                        CheckoutResponseData checkoutResponseData) {
        // The base constructor takes the target API before the method, the reverse of rpcAction's
        // order.
        super("manual_entry", COMMAND, checkoutResponseData);

        addKV("card_detail", cardDetails);
    }

    @Override
    public Class getEventClass() {
        return rpcEventCheckout.class;
    }
}

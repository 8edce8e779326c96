/*
 * Checkout data event that adds the reader's device type and the card info read from it to the
 * directive, handler and checkout data kept by TxGwCheckoutDataEvent. All of its own values are
 * final and returned as given.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.readerlib.Devices.CardReaderDevice;

public class SendEcomTxGwStartRequestEvent extends TxGwCheckoutDataEvent {

    private final CardReaderDevice.DeviceType mReaderType;
    private final CardReaderDevice.CardInfo mCardData;

    public SendEcomTxGwStartRequestEvent(Directive directive, RpcEventProgressHelper.RpcEventHandler handler, CheckoutResponseData checkoutData,
                                         CardReaderDevice.DeviceType readerType, CardReaderDevice.CardInfo cardData) {
        // The superclass takes directive, handler, then checkout data, the same order as this
        // constructor's first three parameters.
        super(directive, handler, checkoutData);
        this.mReaderType = readerType;
        this.mCardData = cardData;
    }

    public CardReaderDevice.DeviceType getReaderType() {
        return mReaderType;
    }

    public CardReaderDevice.CardInfo getCardData() {
        return mCardData;
    }


}

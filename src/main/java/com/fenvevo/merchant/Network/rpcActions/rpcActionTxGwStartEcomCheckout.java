/*
 * Builds the gateway start request for an e-commerce checkout. The checkout base class sets the
 * start command. For EMV or ECOM readers the card data and a chip reader type are added, and the
 * reply is parsed as an EMV server response.
 */
package com.fenvevo.merchant.Network.rpcActions;

import android.util.Base64;

import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.Network.rpcEvents.emv.rpcEventEmvServerResponse;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.readerlib.Devices.CardReaderDevice;

public class rpcActionTxGwStartEcomCheckout extends rpcActionTxGwCheckout {
    private final static String READER_TYPE_CHIP = "ecom_chip";

    public rpcActionTxGwStartEcomCheckout(CheckoutResponseData checkoutData, CardReaderDevice.DeviceType rt, CardReaderDevice.CardInfo cardInfo) {
        super(null, "start", checkoutData);

        String cdStr = getEncodedCardData(checkoutData, rt, cardInfo);
        if (cdStr != null) {
            addKV("card_detail", cdStr);
        }

        String rtStr = getReaderTypeConstant(rt);
        if (rtStr != null) {
            addKV("card_reader_type", rtStr);
        }
    }

    @Override
    public Class<? extends rpcEvent> getEventClass() {
        return rpcEventEmvServerResponse.class;
    }

    /**
     * The card data is Base64-encoded with NO_WRAP, so the string has no line breaks. cardInfo is
     * only read for TYPE_EMV and TYPE_ECOM, so it may be null for other types, while a null rt
     * throws at the switch.
     */
    private static String getEncodedCardData(CheckoutResponseData checkoutData, CardReaderDevice.DeviceType rt, CardReaderDevice.CardInfo cardInfo) {
        switch (rt) {
            case TYPE_EMV:
            case TYPE_ECOM:
                return Base64.encodeToString(cardInfo.getData(), Base64.NO_WRAP);
            default:
                return null;
        }
    }

    /**
     * Both EMV and ECOM map to ecom_chip. Any other type returns null, and the constructor then
     * omits card_reader_type.
     */
    private static String getReaderTypeConstant(CardReaderDevice.DeviceType rt) {
        switch (rt) {
            case TYPE_EMV:
            case TYPE_ECOM:
                return READER_TYPE_CHIP;
            default:
                return null;
        }
    }
}

package com.fenvevo.merchant.events;

/**
 * New checkout screens arrived from the server, as the JSON result of the request.
 */
public class CheckoutScreensReceivedEvent {

    private final String mResult;

    public CheckoutScreensReceivedEvent(String result) {
        mResult = result;
    }

    public String getResult() {
        return mResult;
    }
}

package com.fenvevo.merchant.Models;

/**
 * Names a checkout created by the server that continues on the transaction gateway: the app that
 * runs it and the checkout's id, both sent back as "checkout": {"app": ..., "id": ...}.
 */
public class CheckoutResponseData {

    String mApp;
    String mId;

    public String getApp() {
        return mApp;
    }

    public String getId() {
        return mId;
    }
}

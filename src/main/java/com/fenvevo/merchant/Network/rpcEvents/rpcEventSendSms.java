package com.fenvevo.merchant.Network.rpcEvents;

import org.json.JSONObject;

/**
 * Answer to sendCheckoutSms. Only success or error matters.
 */
public class rpcEventSendSms extends rpcEvent {

    public rpcEventSendSms(JSONObject object) {
        super(object);
    }
}

package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.serverdriven.model.Params;

/**
 * Stores the merchant's choice on a tutorial screen switch. Every param is sent under its own
 * key, e.g. {"switch_ref": "dont_show_again", "switch_value": true}.
 */
public class rpcActionUpdateMerchantTutorial extends rpcAction {
    private static final String COMMAND = "updateMerchantTutorial";

    public rpcActionUpdateMerchantTutorial(Params params) {
        super(COMMAND, "user");

        for (String key : params.getKeys()) {
            addKV(key, params.get(key));
        }
    }

    @Override
    public Class<? extends rpcEvent> getEventClass() {
        return rpcEvent.class;
    }
}

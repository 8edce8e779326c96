package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Network.rpcEvents.rpcEventLogin;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import org.json.JSONObject;

/**
 * Sends login on "auth" with the merchant's email and password and the calling app's affiliate
 * key. The reply carries the new access token.
 */
public class rpcActionLogin extends rpcAction {

    private static final String COMMAND = "login";

    public rpcActionLogin(String email, String password, String affiliateKey) {
        super(COMMAND, "auth");

        addKV("email", email);
        addKV("password", password);
        // The key travels in an "affiliate" object, as in the checkout requests.
        JSONObject affiliate = new JSONObject();
        jsonUtil.setString(affiliate, "key", affiliateKey);
        addKV("affiliate", affiliate);
    }

    /**
     * There is no session yet, so no access token is sent.
     */
    @Override
    protected boolean requiresAuthentication() {
        return false;
    }

    @Override
    public Class getEventClass() {
        return rpcEventLogin.class;
    }
}

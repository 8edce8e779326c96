package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetDetails;

/**
 * Sends getDetails on "user" with the given access token. The reply is parsed as user details, so
 * it also tells whether the server accepts the token.
 */
public class rpcActionGetDetails extends rpcAction {

    private static final String COMMAND = "getDetails";

    public rpcActionGetDetails(String accessToken) {
        super(COMMAND, "user");
        // The token is not stored in the user model before the server accepts it, so it is put
        // here, replacing any token the base constructor added.
        addKV("accesstoken", accessToken);
    }

    @Override
    public Class getEventClass() {
        return rpcEventGetDetails.class;
    }
}

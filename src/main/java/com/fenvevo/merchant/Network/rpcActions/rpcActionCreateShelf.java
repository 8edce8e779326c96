/*
 * Builds the "createShelf" request for the "shelf" API; apart from the shared base fields, its
 * only payload field is the new shelf's name.
 */
package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Network.rpcEvents.rpcEventCreateShelf;

public class rpcActionCreateShelf extends rpcAction {
    private static final String COMMAND = "createShelf";

    public rpcActionCreateShelf(String shelf_name) {
        super(COMMAND, "shelf");
        addKV("name", shelf_name);
    }

    @Override
    public Class getEventClass() {
        return rpcEventCreateShelf.class;
    }
}

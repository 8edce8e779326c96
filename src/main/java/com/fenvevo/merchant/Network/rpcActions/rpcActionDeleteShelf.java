/*
 * Builds the "deleteShelf" request for the "shelf" API, naming the shelf to remove by its integer
 * id.
 */
package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Network.rpcEvents.rpcEventDeleteShelf;

public class rpcActionDeleteShelf extends rpcAction {
    private static final String COMMAND = "deleteShelf";

    public rpcActionDeleteShelf(int id) {
        super(COMMAND, "shelf");
        addKV("id", id);
    }

    @Override
    public Class getEventClass() {
        return rpcEventDeleteShelf.class;
    }
}

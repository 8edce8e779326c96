package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Models.kcShelf;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventUpdateShelf;

public class rpcActionUpdateShelf extends rpcAction {
    private static final String COMMAND = "updateShelf";

    public rpcActionUpdateShelf(kcShelf shelf) {
        super(COMMAND, "shelf");
        // The shelf is identified by its id; its name is the value to store.
        addKV("id", shelf.getId());
        addKV("name", shelf.getName());
    }

    @Override
    public Class getEventClass() {
        return rpcEventUpdateShelf.class;
    }
}

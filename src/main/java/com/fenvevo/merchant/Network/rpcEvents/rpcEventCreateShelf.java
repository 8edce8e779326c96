package com.fenvevo.merchant.Network.rpcEvents;

import com.fenvevo.merchant.Models.kcShelf;

import org.json.JSONObject;

/**
 * Answer to createShelf; the result object is the new shelf, with its "products".
 */
public class rpcEventCreateShelf extends rpcEventEntity<kcShelf> {

    public rpcEventCreateShelf(JSONObject object) {
        super(object);
    }

    @Override
    kcShelf newInstance() {
        return new kcShelf();
    }

    @Override
    kcShelf newInstance(Object object) {
        return new kcShelf((JSONObject) object);
    }
}

package com.fenvevo.merchant.Network.rpcEvents;

import org.json.JSONObject;

/**
 * Answer to updateProduct; the result object is the product as the server stored it.
 */
public class rpcEventUpdateProduct extends rpcEventGetProduct {

    public rpcEventUpdateProduct(JSONObject object) {
        super(object);
    }
}

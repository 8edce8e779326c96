package com.fenvevo.merchant.Network.rpcEvents;

import org.json.JSONObject;

/**
 * Answer to createProduct; the result object is the new product with the ids the server gave it.
 */
public class rpcEventCreateProduct extends rpcEventGetProduct {

    public rpcEventCreateProduct(JSONObject object) {
        super(object);
    }
}

package com.fenvevo.merchant.Network.rpcEvents;

import org.json.JSONObject;

/**
 * Answer to addProductPicture; the result object is the product with its new image_url.
 */
public class rpcEventAddProductPicture extends rpcEventGetProduct {

    public rpcEventAddProductPicture(JSONObject object) {
        super(object);
    }
}

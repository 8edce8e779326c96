package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Models.kcProduct;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventUpdateProduct;

public class rpcActionUpdateProduct extends rpcAction {
    private static final String COMMAND = "updateProduct";

    public rpcActionUpdateProduct(kcProduct product) {
        super(COMMAND, "product");
        // As for createProduct, ids below zero (prices not yet on the server) are left out.
        addKV("product", removeNegativeIds(product.toJson()));
    }

    @Override
    public Class getEventClass() {
        return rpcEventUpdateProduct.class;
    }
}

/*
 * Builds the "createProduct" request for the "product" API, sending the product JSON and the id of
 * the target shelf.
 */
package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Models.kcProduct;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventCreateProduct;

public class rpcActionCreateProduct extends rpcAction {
    public static final String COMMAND = "createProduct";

    public rpcActionCreateProduct(int shelf_id, kcProduct product) {
        super(COMMAND, "product");
        // Every "id" field with a negative value, at any depth, is stripped from the product JSON
        // before it is added.
        addKV("product", removeNegativeIds(product.toJson()));
        addKV("shelf_id", shelf_id);
    }

    @Override
    public Class getEventClass() {
        return rpcEventCreateProduct.class;
    }
}

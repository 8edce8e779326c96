/*
 * Builds the deleteProduct request on "product" for a catalog product. The reply is read as
 * rpcEventDeleteProduct, which only tells whether the deletion succeeded or failed.
 */
package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Models.kcProduct;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventDeleteProduct;

public class rpcActionDeleteProduct extends rpcAction {
    private static final String COMMAND = "deleteProduct";

    public rpcActionDeleteProduct(kcProduct product) {
        super(COMMAND, "product");
        // The product is identified only by its id.
        addKV("id", product.getId());
    }

    @Override
    public Class getEventClass() {
        return rpcEventDeleteProduct.class;
    }
}

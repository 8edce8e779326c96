/*
 * Supplies the generic entity event with kcProduct factories: one builds an empty product, the
 * other builds one from a result object, which must be a JSONObject or the cast throws.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import com.fenvevo.merchant.Models.kcProduct;

import org.json.JSONObject;

public class rpcEventGetProduct extends rpcEventEntity<kcProduct>
{
    public rpcEventGetProduct(JSONObject object)
    {
        super(object);
    }

    @Override
    kcProduct newInstance()
    {
        return new kcProduct();
    }

    @Override
    kcProduct newInstance(Object object)
    {
        return new kcProduct((JSONObject)object);
    }
}

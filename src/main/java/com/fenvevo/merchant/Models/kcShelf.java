package com.fenvevo.merchant.Models;

import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A shelf of the catalog, as {"id": 1, "name": "Drinks", "order": 0, "products": [...]}. Shelves
 * are listed by their order.
 */
public class kcShelf extends kcEntity {

    private String mName;
    private int mOrder;
    private final ArrayList<kcProduct> mProducts = new ArrayList<>();

    public kcShelf() {
    }

    public kcShelf(JSONObject json) {
        fromJson(json);
    }

    /**
     * Takes id, name and order when present; the products are loaded by loadProducts.
     */
    public void fromJson(JSONObject json) {
        mId = jsonUtil.getInt(json, "id", mId);
        mName = jsonUtil.getString(json, "name", mName);
        mOrder = jsonUtil.getInt(json, "order", mOrder);
    }

    /**
     * Puts each product of the array on this shelf and into the products cache.
     */
    public void loadProducts(JSONArray products) {
        for (int i = 0; i < products.length(); i++) {
            kcProduct product = new kcProduct(products.optJSONObject(i));
            product.setShelfId(mId);
            addProduct(product);
            ProductsModel.Instance().addEntity(product);
        }
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getOrder() {
        return mOrder;
    }

    /**
     * A product already on the shelf is not added twice.
     */
    public void addProduct(kcProduct product) {
        if (!mProducts.contains(product)) {
            mProducts.add(product);
        }
    }

    /**
     * Returns false when the product is not on this shelf.
     */
    public boolean removeProduct(kcProduct product) {
        return mProducts.remove(product);
    }
}

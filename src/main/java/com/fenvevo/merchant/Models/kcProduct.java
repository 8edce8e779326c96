package com.fenvevo.merchant.Models;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A catalog product, as {"id": 5, "shelf_id": 1, "vat_id": 2, "title": "Tea",
 * "image_url": "...", "prices": [{...}, ...]}. A product not yet stored on the server has an id of
 * 0 or below. Custom items (amounts typed in or handed over by an API caller) exist only in the
 * order and are never sent as products.
 */
public class kcProduct extends kcEntity {

    private String mTitle;
    private int mShelfId;
    /**
     * A product without a VAT rate, such as a custom item, keeps NO_VAT_ID.
     */
    private int mVatId = OrderModel.NO_VAT_ID;
    private String mImageUrl;
    private boolean mIsCustomItem;
    private final ArrayList<kcPrice> mPrices = new ArrayList<>();

    public kcProduct() {
    }

    public kcProduct(JSONObject json) {
        fromJson(json);
    }

    /**
     * Takes the fields present in json; absent ones keep their values. A "prices" array replaces
     * all prices.
     */
    public void fromJson(JSONObject json) {
        mId = jsonUtil.getInt(json, "id", mId);
        mTitle = jsonUtil.getString(json, "title", mTitle);
        mShelfId = jsonUtil.getInt(json, "shelf_id", mShelfId);
        mVatId = jsonUtil.getInt(json, "vat_id", mVatId);
        mImageUrl = jsonUtil.getString(json, "image_url", mImageUrl);

        JSONArray prices = jsonUtil.getArrayObjectOrNull(json, "prices");
        if (prices != null) {
            mPrices.clear();
            for (int i = 0; i < prices.length(); i++) {
                mPrices.add(new kcPrice(prices.optJSONObject(i)));
            }
        }
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        jsonUtil.setInt(json, "id", mId);
        jsonUtil.setString(json, "title", mTitle);
        jsonUtil.setInt(json, "shelf_id", mShelfId);
        jsonUtil.setInt(json, "vat_id", mVatId);
        jsonUtil.setString(json, "image_url", mImageUrl);

        JSONArray prices = new JSONArray();
        for (kcPrice price : mPrices) {
            prices.put(price.toJson());
        }
        jsonUtil.setArrayObject(json, "prices", prices);
        return json;
    }

    public boolean isNewProduct() {
        return mId <= 0;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public int getShelfId() {
        return mShelfId;
    }

    public void setShelfId(int shelfId) {
        mShelfId = shelfId;
    }

    /**
     * The shelf of the signed-in merchant with this product's shelf id, or null.
     */
    public kcShelf getShelf() {
        return CoreState.Instance().get(UserModel.class).getShelvesModel().getShelf(mShelfId);
    }

    public int getVatId() {
        return mVatId;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public boolean isCustomItem() {
        return mIsCustomItem;
    }

    public void setIsCustomItem(boolean isCustomItem) {
        mIsCustomItem = isCustomItem;
    }

    /**
     * Returns false when this price is already one of the product's.
     */
    public boolean addPrice(kcPrice price) {
        if (mPrices.contains(price)) {
            return false;
        }
        return mPrices.add(price);
    }

    /**
     * Returns false when this price is not one of the product's.
     */
    public boolean removePrice(kcPrice price) {
        return mPrices.remove(price);
    }

    /**
     * The net amount of the price at priceIndex.
     */
    public BigDecimal getNetBalance(int priceIndex) {
        return mPrices.get(priceIndex).getNet();
    }

    /**
     * The label of the price at priceIndex, without amount; null when the price has none.
     */
    public String getPriceLabelOnly(int priceIndex) {
        return mPrices.get(priceIndex).getLabel();
    }

    public int getPriceIdFrom(int priceIndex) {
        return mPrices.get(priceIndex).getId();
    }
}

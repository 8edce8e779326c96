package com.fenvevo.merchant.Models;

import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import java.math.BigDecimal;

import org.json.JSONObject;

/**
 * One price of a product, as {"id": 3, "net": "2.10084", "label": "small"}. The net amount is kept
 * as the backend's decimal text; a price not yet stored on the server has id 0.
 */
public class kcPrice extends kcEntity {

    private String mNet;
    private String mLabel;

    public kcPrice() {
    }

    public kcPrice(JSONObject json) {
        mId = jsonUtil.getInt(json, "id", 0);
        mNet = jsonUtil.getString(json, "net", null);
        mLabel = jsonUtil.getString(json, "label", null);
    }

    /**
     * @param net the net amount in the backend's decimal format, e.g. "12.50000"
     */
    public void setNet(String net) {
        mNet = net;
    }

    /**
     * Zero when no net amount is set.
     */
    public BigDecimal getNet() {
        return mNet == null ? BigDecimal.ZERO : new BigDecimal(mNet);
    }

    public String getLabel() {
        return mLabel;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        jsonUtil.setInt(json, "id", mId);
        jsonUtil.setString(json, "net", mNet);
        jsonUtil.setString(json, "label", mLabel);
        return json;
    }

    @Override
    public String toString() {
        return "kcPrice{id=" + mId + ", net=" + mNet + ", label=" + mLabel + '}';
    }
}

package com.fenvevo.merchant.Network.rpcEvents;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.Network.json.JsonParsingException;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import org.json.JSONObject;

/**
 * Answer to checkout. Besides the transaction, a checkout that continues on the transaction
 * gateway carries "checkout": {"app": ..., "id": ...}.
 */
public class rpcEventCheckout extends rpcEventTransactionInfo {

    private CheckoutResponseData mCheckoutResponseData;

    public rpcEventCheckout(JSONObject object) {
        super(object);

        JSONObject checkout = jsonUtil.getJSONObject(getResultObject(), "checkout");
        if (checkout != null) {
            try {
                mCheckoutResponseData = JsonHelperFactory.getParser().parse(checkout, CheckoutResponseData.class);
            } catch (JsonParsingException e) {
                Log.e("Could not parse checkout data: " + checkout, e);
            }
        }
    }

    /**
     * Null when the result has no "checkout".
     */
    public CheckoutResponseData getCheckoutResponseData() {
        return mCheckoutResponseData;
    }
}

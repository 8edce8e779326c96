/*
 * Checks two parts of building checkout requests: which Params entries end up in the sent JSON,
 * and that jsonUtil's setters keep a field's old value when given a number JSON cannot hold.
 */
package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.UserDetails;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.SdkTestCase;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.merchant.serverdriven.model.Params;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class rpcActionCheckoutTest extends SdkTestCase {

    @Test
    public void knownParametersAreSentOnlyAsRegularFields() throws Exception {
        // Only the currency is given, which is enough for the order to be built.
        CoreState.Instance().get(UserModel.class).setUserDetails(JsonHelperFactory.getParser().parseModel(
                "{\"business\":{\"country\":{\"currency\":{\"code\":\"EUR\"}}}}", UserDetails.class));
        OrderModel order = OrderModel.Instance();
        order.setPaymentType(3);
        // The payment type goes in through its Params key, while switch_ref and note go in as
        // field references; only note comes out as a regular field.
        Params params = new Params(Params.Key.PAYMENT_TYPE, 3);
        params.putPropertyByFieldRef("switch_ref", "tutorial");
        params.putPropertyByFieldRef("note", "table 4");

        JSONObject sent = new rpcActionCheckout(params, order, null).jsonObject();

        assertEquals(3, sent.getInt("payment_type"));
        assertFalse(sent.has("switch_ref"));
        assertEquals("table 4", sent.getString("note"));
    }

    @Test
    public void aNumberJsonCannotHoldLeavesTheOldValue() throws Exception {
        JSONObject params = new JSONObject("{\"amount\":10.5,\"tip\":1.5}");

        // org.json refuses NaN and infinite numbers, so both setters must leave 10.5 and 1.5 in
        // place.
        jsonUtil.setDouble(params, "amount", Double.NaN);
        jsonUtil.setObject(params, "tip", (Object) Double.POSITIVE_INFINITY);

        assertEquals(10.5, params.getDouble("amount"), 0);
        assertEquals(1.5, params.getDouble("tip"), 0);
    }
}

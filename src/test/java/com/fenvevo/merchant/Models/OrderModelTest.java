/*
 * Checks two order-side results: the totals OrderModel computes from items with different VAT
 * rates plus a tip, and that a Transaction parsed from JSON keeps its fields through a Parcel
 * round trip. Both tests build their inputs from JSON through the shared parser.
 */
package com.fenvevo.merchant.Models;

import android.os.Parcel;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.SdkTestCase;
import com.fenvevo.merchant.Network.json.JsonHelperFactory;

import org.json.JSONObject;
import org.junit.Test;

import java.math.BigDecimal;

import static org.junit.Assert.assertEquals;

public class OrderModelTest extends SdkTestCase {

    @Test
    public void totalsAddVatPerRateAndKeepTheTipApart() throws Exception {
        // The details give the currency, which getGross formats as a euro amount, and the two VAT
        // rates that the products' vat_id values 1 and 2 select.
        UserDetails details = JsonHelperFactory.getParser().parseModel("{\"business\":{\"country\":"
                + "{\"iso_code\":\"DE\",\"currency\":{\"code\":\"EUR\"}}},\"data\":{\"merchant_vat_rates\":"
                + "[{\"id\":1,\"rate\":19},{\"id\":2,\"rate\":7}]}}", UserDetails.class);
        CoreState.Instance().get(UserModel.class).setUserDetails(details);
        OrderModel order = OrderModel.Instance();

        order.addOrderItem(product(5, 1, "10.00000"), 0, 2);   // net 20.00, gross 23.80
        order.addOrderItem(product(6, 2, "2.50000"), 0);       // net 2.50, gross 2.675
        order.addOrderItem(product(7, OrderModel.NO_VAT_ID, "1.00000"), 0); // no rate: gross = net
        order.setTipAmount(new BigDecimal("2.00"));

        // Worked sums: gross 23.80 + 2.675 + 1.00 = 27.475, expected as 27.48; VAT 3.80 + 0.175 =
        // 3.975, expected as 3.98; the 2.00 tip is added only to the total, 27.48 + 2.00 = 29.48.
        OrderModel.kcAmountDetails amounts = order.calculateAmounts();
        assertEquals(new BigDecimal("27.48"), order.getGrossAmount());
        assertEquals(new BigDecimal("23.50"), amounts.subTotalAmount());
        assertEquals(new BigDecimal("3.98"), amounts.taxAmount());
        assertEquals(new BigDecimal("29.48"), amounts.totalAmount());
        assertEquals("€27.48", order.getGross());
    }

    @Test
    public void transactionKeepsItsReferenceMccAndSoftDescriptorThroughAParcel() throws Exception {
        Transaction transaction = JsonHelperFactory.getParser().parseModel("{\"tx_code\":\"T1\","
                + "\"external_reference\":\"order-7\",\"mcc\":\"5812\",\"soft_descriptor\":\"CAFE\"}", Transaction.class);
        Parcel parcel = Parcel.obtain();
        transaction.writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts at the first written field.
        parcel.setDataPosition(0);

        Transaction copy = Transaction.CREATOR.createFromParcel(parcel);
        assertEquals("T1", copy.getTxCode());
        assertEquals("order-7", copy.getExternalReference());
        assertEquals("5812", copy.getMcc());
        assertEquals("CAFE", copy.getSoftDescriptor());
        parcel.recycle();
    }

    /**
     * Builds a product with one price whose id is ten times the product id, e.g. product 5 gets
     * price 50.
     */
    private static kcProduct product(int id, int vatId, String net) throws Exception {
        return new kcProduct(new JSONObject("{\"id\":" + id + ",\"vat_id\":" + vatId
                + ",\"prices\":[{\"id\":" + (id * 10) + ",\"net\":\"" + net + "\"}]}"));
    }
}

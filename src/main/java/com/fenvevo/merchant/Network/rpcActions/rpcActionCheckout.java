/*
 * Assembles the "checkout" request for the "payment" API from an OrderModel. The second
 * constructor adds, in order: card data, price and custom items, formatted amounts, time info,
 * extra params, payment type, signature, affiliate data, the customer phone, a key request and
 * pass-through params. Each optional part is skipped when its source is null, empty or unset. A
 * reader object is added unless the shared order's payment type is 1 or 8, and the constructor
 * that takes device info adds it a second time with that device's details.
 */
package com.fenvevo.merchant.Network.rpcActions;

import android.text.TextUtils;
import android.util.Base64;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventCheckout;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Params;
import com.fenvevo.merchant.util.BackendMoneyFormatUtils;
import com.fenvevo.merchant.util.TimeUtils;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;

import org.json.JSONObject;

/**
 * This is the rpc action for a call to the checkout call
 */
public class rpcActionCheckout extends rpcAction {

    private static final String COMMAND = "checkout";
    /**
     * Every add step reads from this order, so it must be assigned before they run.
     */
    private final OrderModel mOrder;

    public rpcActionCheckout(CardReaderDeviceInfo info, Params checkoutData, OrderModel order) {
        this(checkoutData, order, null);

        // Delegation has already added a "reader" built from null info, which is an empty JSON
        // object; this adds it again with the given device's fields.
        if (requiresReaderInfo()) {
            addKV("reader", createReaderInfo(info));
        }
    }

    public rpcActionCheckout(Params checkoutData, OrderModel order, String customerMobileNumber) {
        super(COMMAND, "payment");

        mOrder = order;

        addCardInfo();
        addPriceItems();
        addCustomItems();

        addAmounts();
        addTimeInfo();
        addCustomParams(checkoutData);
        addPaymentType();
        addSignature();
        addAffiliateInfo();
        addCustomerMobileNumber(customerMobileNumber);
        addPublicKeyRequest();
        addPassThroughParams();

        if (requiresReaderInfo()) {
            addKV("reader", createReaderInfo(null));
        }
    }

    /**
     * Reads the payment type from the shared OrderModel instance, not from mOrder; types 1 and 8
     * get no reader block.
     */
    private boolean requiresReaderInfo() {
        final int paymentType = OrderModel.Instance().getPaymentType();
        return paymentType != 1 && paymentType != 8;
    }

    private void addPassThroughParams() {
        addCustomParams(mOrder.getPassThroughParams());
    }

    /**
     * Called twice, first with the checkout params and then with the order's pass-through params;
     * null params add nothing.
     */
    private void addCustomParams(Params params) {
        if (params == null) {
            return;
        }

        for (String key : params.getKeys()) {
            // Avoid trying to add custom fields stored in Params if these fields are already
            // added as regular parameters.
            if (!params.isKnownKeyParam(key)) {
                addKV(key, params.get(key));
            }
        }
    }

    private void addAffiliateInfo() {
        //Do we have API Information?? if so send it over!!!
        if (mUserModel.APIInformation().isApiInformationPopulated()) {
            addAffiliateInfo(true);
        }
    }

    /**
     * Add signature
     */
    private void addSignature() {
        JSONObject signature = mOrder.getSignature();
        if (signature != null) {
            addKV("signature", signature);
        }
    }

    private void addTimeInfo() {
        addKV("tz", TimeUtils.getGMT());
        addKV("client_transaction_id", mOrder.getClientUniqueTransactionId());
        addKV("client_start_time", TimeUtils.getCurrentDateAndTime());
    }

    private void addPaymentType() {
        int paymentType = mOrder.getPaymentType();
        // A value of -1 means no payment type is set, so the field is left out.
        if (paymentType != -1)
            addKV("payment_type", paymentType);
    }

    private void addPublicKeyRequest() {
        final Directive.Api api = CoreState.Instance().getPaymentController().getApi();
        // Only these two TXGW APIs get "requires_key": true; with any other API the field is
        // absent.
        if (api == Directive.Api.TXGW_MANUAL_ENTRY || api == Directive.Api.TXGW_ECOM_READER) {
            addKV("requires_key", true);
        }
    }

    private void addAmounts() {
        OrderModel.kcAmountDetails amounts = mOrder.calculateAmounts();

        // Amounts are sent as strings produced by the backend's standard number format, not as
        // JSON numbers.
        addKV("amount", BackendMoneyFormatUtils.getStandardNF().format(amounts.totalAmount()));
        // Terminal-mode orders send no vat_amount, but total and tip are always sent.
        if (!mOrder.isOrderFromTerminalMode()) {
            addKV("vat_amount", BackendMoneyFormatUtils.getStandardNF().format(amounts.taxAmount()));
        }
        addKV("tip_amount", BackendMoneyFormatUtils.getStandardNF().format(amounts.tipAmount()));
        addKV("currency", mOrder.getCurrency());
    }


    private void addCardInfo() {
        CardReaderDevice.CardInfo info = mOrder.getCardInfo();
        if (info != null) {
            JSONObject cardinfo = new JSONObject();
            jsonUtil.setString(cardinfo, "track2", info.getCard());
            jsonUtil.setString(cardinfo, "schema", "datecs");
            // The raw card data packet is Base64-encoded with default flags, which wrap lines, and
            // sent next to the track2 string and a fixed schema name.
            jsonUtil.setString(cardinfo, "base_64_packet", Base64.encodeToString(info.getData(), Base64.DEFAULT));
            addKV("card", cardinfo);
        }
    }

    private void addCustomerMobileNumber(String mobileNumber) {
        // TextUtils.isEmpty covers both null and "", so either one leaves the phone field out.
        if (!TextUtils.isEmpty(mobileNumber)) {
            addKV("customer_mobile_phone", mobileNumber);
        }
    }

    private void addPriceItems() {
        // The order returns these as plain Objects, so they go in as whatever JSON value the order
        // built, and are omitted when null.
        Object jsonPriceIds = mOrder.getJsonPriceIds();
        if (jsonPriceIds != null) {
            addKV("price_items", jsonPriceIds);
        }
    }

    private void addCustomItems() {
        Object jsonCustomItems = mOrder.getJsonCustomItems();
        if (jsonCustomItems != null) {
            addKV("custom_items", jsonCustomItems);
        }
    }

    @Override
    public Class getEventClass() {
        return rpcEventCheckout.class;
    }
}

package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Models.CheckoutResponseData;

import org.json.JSONObject;

/**
 * Base rpc command used when performing a checkout via tx gw. This mainly
 * handles the checkout response data.
 */
public abstract class rpcActionTxGwCheckout extends rpcAction {

	/**
	 * Note the argument order: targetApi comes before method, the reverse of rpcAction's
	 * constructor.
	 */
	public rpcActionTxGwCheckout(String targetApi, String method,
                                 CheckoutResponseData checkoutResponseData) {
		super(method, targetApi);
		addCheckoutResponseData(checkoutResponseData);
	}

	private void addCheckoutResponseData(
			CheckoutResponseData checkoutResponseData) {
		// checkoutResponseData must be non-null. Its app and id are nested under "checkout".
		JSONObject checkout = new JSONObject();
		addKV(checkout, "app", checkoutResponseData.getApp());
		addKV(checkout, "id", checkoutResponseData.getId());
		addKV("checkout", checkout);
	}

}

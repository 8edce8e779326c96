/*
 * Builds the EMV start request from checkout data and reader details. Unlike the other EMV
 * actions, it uses the command-only base constructor, so it carries no tx_id.
 */
package com.fenvevo.merchant.Network.rpcActions.emv;

import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.model.ReaderResponse;

import org.json.JSONObject;

public class rpcActionStartEmvFlow extends rpcActionEmvBase {

    public rpcActionStartEmvFlow(CheckoutResponseData checkoutData, ReaderResponse enterProtectedModeReaderResponse, CardReaderDeviceInfo readerInfo) {
        super("start");
        addReaderStart(enterProtectedModeReaderResponse, readerInfo);
        addCheckoutInfo(checkoutData);
    }

    /**
     * Only the checkout's app and id are sent, and checkoutData must be non-null because both
     * getters are called on it.
     */
    private void addCheckoutInfo(CheckoutResponseData checkoutData) {
        JSONObject checkout = new JSONObject();
        jsonUtil.setString(checkout, "app", checkoutData.getApp());
        jsonUtil.setString(checkout, "id", checkoutData.getId());

        addKV("checkout", checkout);
    }

    /**
     * Starts from createReaderInfo's object for the device and adds the Base64 protected-mode
     * response only when one is given. The result is then stored under the reader key.
     */
    protected void addReaderStart(ReaderResponse enterProtectedModeReaderResponse, CardReaderDeviceInfo readerInfo) {
        JSONObject jsonReaderInfo = createReaderInfo(readerInfo);
        if (enterProtectedModeReaderResponse != null) {
            jsonUtil.setString(jsonReaderInfo, "enter_protected_mode", enterProtectedModeReaderResponse.getBase64String());
        }
        addKV(PARAM_READER, jsonReaderInfo);
    }
}

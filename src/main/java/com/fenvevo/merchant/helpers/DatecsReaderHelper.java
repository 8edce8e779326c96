/*
 * Drives e-commerce card checkout using the card info held in the shared OrderModel singleton.
 * doEcomCheckout takes the Api from the reader, and the card scheme can override it. For
 * TXGW_ECOM_READER it posts a checkout request on the event bus; that handler's success posts the
 * ecom start request, whose success posts a successful CompleteTransactionEvent. A failure at
 * either request posts a failed CompleteTransactionEvent instead. Any other Api shows the
 * signature screen with the card's details.
 */
package com.fenvevo.merchant.helpers;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.merchant.Network.rpcEvents.emv.rpcEventEmvServerResponse;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventCheckout;
import com.fenvevo.merchant.events.CompleteTransactionEvent;
import com.fenvevo.merchant.events.SendCheckoutRequestEvent;
import com.fenvevo.merchant.events.SendEcomTxGwStartRequestEvent;
import com.fenvevo.merchant.events.ShowCheckoutStaticScreenEvent;
import com.fenvevo.merchant.serverdriven.FlowState;
import com.fenvevo.merchant.serverdriven.model.CardScheme;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Reader;
import com.fenvevo.merchant.serverdriven.model.SignatureData;
import com.fenvevo.merchant.ui.Fragments.SignatureFragment;
import com.fenvevo.merchant.validators.ValidationUtils;
import com.fenvevo.readerlib.Devices.CardReaderDevice;

import java.util.Calendar;

public class DatecsReaderHelper {
    /**
     * Captured when the helper is constructed, so expiry checks compare against that moment rather
     * than the time of the call.
     */
    private final Calendar mToday = Calendar.getInstance();

    private final Context mContext;

    public DatecsReaderHelper(Context context) {
        mContext = context;
    }

    protected Calendar getToday() {
        return mToday;
    }

    public static CardReaderDevice.CardInfo getCardInfo() {
        return OrderModel.Instance().getCardInfo();
    }

    public static boolean haveCardInfo() {
        return getCardInfo() != null;
    }

    public void setCardInfo(CardReaderDevice.CardInfo cardDetails) {
        OrderModel.Instance().setCardInfo(cardDetails);
    }

    /**
     * cardDetails must not be null. Its month and year are checked against getToday by
     * ValidationUtils.
     */
    public boolean isCardExpired(CardReaderDevice.CardInfo cardDetails) {
        return ValidationUtils.isExpired(getToday(), cardDetails.getMonth(), cardDetails.getYear());
    }

    private class EcomTxGwStartResponseHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventEmvServerResponse> {

        private EcomTxGwStartResponseHandler(Dialog dialog) {
            super(dialog);
        }

        @Override
        public void onError(rpcEvent error) {
            failTransaction();
        }

        @Override
        public void onSuccess(rpcEventEmvServerResponse response) {
            // A null txId keeps the transaction id already in OrderModel, which failTransaction
            // and later steps read.
            if (response.getTxId() != null) {
                OrderModel.Instance().setTransactionId(response.getTxId());
            }

            TransactionHelper.storeTransactionInfo(response);

            String transactionId = response.getTransactionId();
            String response_string = response.getResultString();
            String printableErrorMessage = response.getPrintableErrorMessage();
            int errorCode = response.getErrorCode();
            // The status is SUCCESSFUL whenever this handler succeeds. The result string,
            // printable message and error code are passed along for the receiver to interpret.
            CoreState.getBus().post(new CompleteTransactionEvent(transactionId, TransactionStatus.SUCCESSFUL, response_string, printableErrorMessage, errorCode));
        }
    }

    public void sendEcomTxGwStartRequest(CheckoutResponseData checkoutResponseData) {
        Directive directive = Directive.SEND_ECOM_TXGW_REQUEST;
        EcomTxGwStartResponseHandler responseHandler = new EcomTxGwStartResponseHandler(ProgressDialogHelper.getProcessingDialog(mContext));
        // Card info comes from OrderModel, not from the checkout data, so setCardInfo must have
        // run before this request.
        CardReaderDevice.CardInfo cardInfo = OrderModel.Instance().getCardInfo();
        CoreState.getBus().post(new SendEcomTxGwStartRequestEvent(directive, responseHandler, checkoutResponseData, CardReaderDevice.DeviceType.TYPE_ECOM, cardInfo));
    }

    /**
     * Reports whatever transaction id OrderModel holds at that moment, which may be one set by a
     * start response.
     */
    private void failTransaction() {
        CoreState.getBus().post(new CompleteTransactionEvent(
                OrderModel.Instance().getTransactionId(),
                TransactionStatus.FAILED));
    }

    public void doEcomCheckout(Reader reader, CardScheme cardScheme, CardReaderDevice.CardInfo cardDetails) {
        Directive.Api usecase = reader.getApi();

        // An Api set on the card scheme wins over the reader's and is also pushed to the flow and
        // payment controllers, so later steps use the same Api.
        if (cardScheme.getApi() != null) {
            usecase = cardScheme.getApi();
            CoreState.Instance().getCheckoutFlowController().setApi(usecase);
            CoreState.Instance().getPaymentController().setApi(usecase);
        }

        if (usecase == Directive.Api.TXGW_ECOM_READER) {
            Directive directive = Directive.SEND_TXGW_CHECKOUT;
            EcomTxGwCheckoutResponseHandler responseHandler = new EcomTxGwCheckoutResponseHandler(ProgressDialogHelper.getProcessingDialog(mContext));
            // Sends no extra payload. The handler's success chains into sendEcomTxGwStartRequest
            // with the returned checkout data.
            CoreState.getBus().post(new SendCheckoutRequestEvent(directive, responseHandler, null));
        } else {
            showSignatureScreen(cardDetails, cardScheme);
        }
    }

    private class EcomTxGwCheckoutResponseHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventCheckout> {

        private EcomTxGwCheckoutResponseHandler(Dialog dialog) {
            super(dialog);
        }

        @Override
        public void onError(rpcEvent error) {
            failTransaction();
        }

        @Override
        public void onSuccess(rpcEventCheckout response) {
            sendEcomTxGwStartRequest(response.getCheckoutResponseData());
        }
    }

    private void showSignatureScreen(CardReaderDevice.CardInfo cardDetails, CardScheme cardScheme) {
        SignatureData bundleData = new SignatureData();
        // The card number and holder name come from the cardDetails argument, unlike the ecom
        // request, which reads the card from OrderModel.
        bundleData.setCardNumber(cardDetails.getCard());
        bundleData.setCardholderName(cardDetails.getHolder());
        bundleData.setType(cardScheme.getSignatureScreenType());
        bundleData.setCardSchemeLogo(cardScheme.getIconUrl(mContext));

        Bundle bundle = new Bundle();
        bundle.putSerializable(SignatureFragment.EXTRA_SIGNATURE_SCREEN, bundleData);

        CoreState.getBus().post(new ShowCheckoutStaticScreenEvent(FlowState.StaticScreen.SIGNATURE_SCREEN, bundle));
    }
}

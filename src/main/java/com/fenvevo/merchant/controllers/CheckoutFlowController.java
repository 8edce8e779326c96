/*
 * Listens on the event bus for checkout requests and turns each one into an rpc action posted
 * through rpcManager. getCheckoutScreens first checks location services and only then posts the
 * checkout-flow action; when location is unavailable it reports the failure and may show a dialog
 * instead. Every other handler builds its action from the event's params or the shared OrderModel
 * and hands it to sendRpcRequest, which points the action at the event's directive when one is
 * set. Checkout requests that arrive without a directive rely on mApi, so setApi should run first.
 */
package com.fenvevo.merchant.controllers;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.rpcActions.rpcAction;
import com.fenvevo.merchant.Network.rpcActions.rpcActionCancelCheckout;
import com.fenvevo.merchant.Network.rpcActions.rpcActionCheckout;
import com.fenvevo.merchant.Network.rpcActions.rpcActionCheckoutFlow;
import com.fenvevo.merchant.Network.rpcActions.rpcActionConfirmCheckout;
import com.fenvevo.merchant.Network.rpcActions.rpcActionGetTransactionStatus;
import com.fenvevo.merchant.Network.rpcActions.rpcActionManualEntryCheckout;
import com.fenvevo.merchant.Network.rpcActions.rpcActionRequestReceipt;
import com.fenvevo.merchant.Network.rpcActions.rpcActionSendSms;
import com.fenvevo.merchant.Network.rpcActions.rpcActionTxGwCancelStoneCheckoutRequest;
import com.fenvevo.merchant.Network.rpcActions.rpcActionTxGwStartEcomCheckout;
import com.fenvevo.merchant.Network.rpcActions.rpcActionTxGwStartStoneCheckout;
import com.fenvevo.merchant.Network.rpcActions.rpcActionUpdateMerchantTutorial;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.api.LoadSumUpPaymentsActivity;
import com.fenvevo.merchant.api.SumUpAPI;
import com.fenvevo.merchant.events.ConfirmCheckoutRequestEvent;
import com.fenvevo.merchant.events.DynamicCheckoutEvent;
import com.fenvevo.merchant.events.SendCancelCheckoutRequest;
import com.fenvevo.merchant.events.SendCheckoutFlowRequestEvent;
import com.fenvevo.merchant.events.SendCheckoutRequestEvent;
import com.fenvevo.merchant.events.SendEcomTxGwStartRequestEvent;
import com.fenvevo.merchant.events.SendGetTransactionStatusRequest;
import com.fenvevo.merchant.events.SendManualEntryRequestEvent;
import com.fenvevo.merchant.events.SendMerchantTutorialUpdateEvent;
import com.fenvevo.merchant.events.SendRequestReceiptEvent;
import com.fenvevo.merchant.events.SendSmsRequestEvent;
import com.fenvevo.merchant.events.SendTxGwStoneCancelCheckoutRequestEvent;
import com.fenvevo.merchant.events.SendTxGwStoneStartRequestEvent;
import com.fenvevo.merchant.helpers.EndpointResolver;
import com.fenvevo.merchant.helpers.LocationHelper;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.location.LocationManager;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Params;
import com.fenvevo.merchant.tracking.EventTracker;

import javax.inject.Inject;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class CheckoutFlowController {

    @Inject
    UserModel mUserModel;

    @Inject
    LocationManager mLocationManager;

    @Inject
    EventTracker mTracker;

    /**
     * API used to build a default directive for checkout requests; it is null until setApi runs,
     * and after that it is only TRIANGLE or TXGW.
     */
    private Directive.Api mApi;

    /**
     * Default constructor.
     */
    public CheckoutFlowController() {
        // Registration subscribes every @Subscribe method below, and each of them is delivered on
        // the main thread.
        CoreState.getBus().register(this);
        // The handlers dereference the @Inject fields without checks, so this injection must have
        // filled them before any event arrives.
        CoreState.Instance().inject(this);
    }

    /**
     * Sets the API to use; anything other than TRIANGLE falls back to TXGW.
     *
     * @param api api, TRIANGLE or TXGW
     */
    public void setApi(Directive.Api api) {
        // A null argument also ends up as TXGW, because it fails the TRIANGLE comparison.
        mApi = api == Directive.Api.TRIANGLE ? Directive.Api.TRIANGLE : Directive.Api.TXGW;
    }

    /**
     * Starts the full-checkout timer and then leaves the rest to the location status callback,
     * which may run later; a retry from the location dialog re-enters here, so the timer is
     * restarted on each attempt.
     */
    @SuppressWarnings({"UnusedDeclaration", "unused"})
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getCheckoutScreens(final SendCheckoutFlowRequestEvent event) {
        // Start the timer immediately
        mTracker.startFullCheckoutTiming();

        mLocationManager.areLocationServicesEnabled(new LocationManager.LocationStatusListener() {

            @Override
            public void onStatus(boolean statusAvailable, boolean showDialog) {
                handleLocationStatus(event, statusAvailable, showDialog);
            }

        }, event.getActivity());
    }

    /**
     * When location is available, clears card and customer data left in OrderModel and posts the
     * checkout-flow action; otherwise it records a location error and shows a dialog only if
     * showDialog is true.
     */
    private void handleLocationStatus(final SendCheckoutFlowRequestEvent event, boolean statusAvailable,
                                      boolean showDialog) {
        if (statusAvailable) {
            // Clear any user input data from the previous request
            OrderModel.Instance().clearCardAndCustomerData();

            RpcEventProgressHelper.ResponseProgressHandler handler = event.getHandler();
            // Posted directly rather than through sendRpcRequest, so no directive endpoint is
            // applied and the second argument is false where sendRpcRequest passes true.
            rpcManager.Instance().postAction(new rpcActionCheckoutFlow(), false, null, handler);
        } else {
            mTracker.checkoutEvent("positioning_unavailable", "location_error");

            // The progress dialog is closed before the showDialog check, so it closes even when no
            // dialog follows.
            event.cancelProgressDialog();

            if (!showDialog) {
                return;
            }

            // With API information populated, the affiliate dialog is shown with a fail callback
            // and a retry callback; otherwise the plain location dialog is shown with neither.
            if (mUserModel.APIInformation().isApiInformationPopulated()) {
                Runnable failedCallback = new Runnable() {
                    @Override
                    public void run() {
                        // Sends "geolocation required" with the geolocation-unavailable title, then
                        // closes the activity.
                        LoadSumUpPaymentsActivity.sendAffiliateResponse(event.getActivity(),
                                SumUpAPI.Response.ResultCode.ERROR_GEOLOCATION_REQUIRED,
                                CoreState.Instance().getContext()
                                        .getString(R.string.sumup_geolocation_unavailable_title),
                                false);
                        // This runs after sendAffiliateResponse, so the error result is sent
                        // before the activity closes.
                        event.getActivity().finish();
                    }
                };

                Runnable retryCallback = new Runnable() {
                    @Override
                    public void run() {
                        // Retry re-enters with the same event, which checks location again and
                        // restarts the timer.
                        getCheckoutScreens(event);
                    }
                };

                LocationHelper.showLocationDialogForAffiliate(event.getActivity(), failedCallback,
                        retryCallback);
            } else {
                LocationHelper.showLocationDialog(event.getActivity());
            }
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void sendMerchantTutorialUpdate(SendMerchantTutorialUpdateEvent event) {
        // The params go to the action unchanged, and the endpoint comes from the event's directive
        // if it has one.
        Params params = event.getParams();

        rpcActionUpdateMerchantTutorial action = new rpcActionUpdateMerchantTutorial(params);
        sendRpcRequest(action, event);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getTransactionStatus(SendGetTransactionStatusRequest event) {
        // The status is looked up by the client-side unique transaction id held in the shared
        // OrderModel.
        String clientId = OrderModel.Instance().getClientUniqueTransactionId();

        // Without a directive, this request always targets TRIANGLE, whatever mApi is set to.
        if (event.getDirective() == null) {
            event.setDirective(Directive.createForApiCall(Directive.Api.TRIANGLE,
                    Directive.Method.GET_TRANSACTION_STATUS));
        }

        rpcActionGetTransactionStatus action = new rpcActionGetTransactionStatus(clientId);
        sendRpcRequest(action, event);
    }

    @SuppressWarnings({"unused"})
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void sendCheckoutRequest(SendCheckoutRequestEvent event) {
        OrderModel model = OrderModel.Instance();
        Params params = event.getParams();
        // Null when params is null or lacks the key; only the variant without device info uses it.
        String customerMobilePhone = prepareParamsWithKey(params, Params.Key.CUSTOMER_MOBILE_PHONE);

        if (params != null) {
            // PAYMENT_TYPE must be a Double and is truncated to int, so 2.0 and 2.9 both become 2;
            // a value of any other type throws ClassCastException.
            if (params.hasKey(Params.Key.PAYMENT_TYPE)) {
                double paymentType = (Double) params.get(Params.Key.PAYMENT_TYPE);
                model.setPaymentType((int) paymentType);
            }

            // The signature must be a JSONObject, and it is stored in OrderModel before the action
            // is built from that model.
            if (params.hasKey(Params.Key.SIGNATURE)) {
                model.setSignature((JSONObject) params.get(Params.Key.SIGNATURE));
            }
        }

        // The fallback directive uses mApi as it stands, so a null mApi is passed to
        // createForApiCall when setApi has not run.
        if (event.getDirective() == null) {
            event.setDirective(Directive.createForApiCall(mApi, Directive.Method.CHECKOUT));
        }

        rpcAction action;

        // Use the device info variant when the event carries device info
        if (event.hasDeviceInfo()) {
            // This variant does not receive customerMobilePhone; both variants get the params and
            // the order model.
            action = new rpcActionCheckout(event.getDeviceInfo(), params, model);
        } else {
            action = new rpcActionCheckout(params, model, customerMobilePhone);
        }

        sendRpcRequest(action, event);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void sendSmsRequest(SendSmsRequestEvent event) {
        Params params = event.getParams();
        String customerMobilePhone = prepareParamsWithKey(params, Params.Key.CUSTOMER_MOBILE_PHONE);
        // Either value may be null when params is null or lacks the key, and the action receives
        // them without further checks.
        String transactionCode = prepareParamsWithKey(params, Params.Key.TRANSACTION_CODE);

        rpcActionSendSms action = new rpcActionSendSms(customerMobilePhone, transactionCode);
        sendRpcRequest(action, event);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void sendReceiptRequest(SendRequestReceiptEvent event) {
        Params params = event.getParams();
        String customerMobilePhone = prepareParamsWithKey(params, Params.Key.CUSTOMER_MOBILE_PHONE);
        String customerEmail = prepareParamsWithKey(params, Params.Key.CUSTOMER_EMAIL_ADDRESS);
        // This handler needs both a directive and params on the event: it reads the directive's
        // params and TRANSACTION_CODE directly, without the null check that prepareParamsWithKey
        // applies.
        Directive originalDirective = event.getDirective();
        String transactionCode = (String) event.getParams().get(Params.Key.TRANSACTION_CODE);

        rpcActionRequestReceipt action = new rpcActionRequestReceipt(originalDirective.getParams(),
                transactionCode, customerEmail, customerMobilePhone);
        sendRpcRequest(action, event);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void sendCancelCheckout(SendCancelCheckoutRequest event) {
        // The id comes from the shared OrderModel, not from the event, so it is whatever
        // transaction id the model currently holds.
        int transactionId = Integer.valueOf(OrderModel.Instance().getTransactionId());
        rpcActionCancelCheckout action = new rpcActionCancelCheckout(transactionId);
        sendRpcRequest(action, event);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void sendConfirmCheckout(ConfirmCheckoutRequestEvent event) {
        rpcActionConfirmCheckout action =
                new rpcActionConfirmCheckout(event.getTransactionId(), event.getStatus());
        sendRpcRequest(action, event);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void sendManualEntryRequest(SendManualEntryRequestEvent event) {
        // The PAN arrives encrypted in the event and is passed on together with the checkout
        // response data the event carries.
        rpcActionManualEntryCheckout action = new rpcActionManualEntryCheckout(
                event.getEncryptedPan(), event.getCheckoutResponseData());
        sendRpcRequest(action, event);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void sendEcomChipStartRequest(SendEcomTxGwStartRequestEvent event) {
        rpcActionTxGwStartEcomCheckout action = new rpcActionTxGwStartEcomCheckout(
                event.getCheckoutResponseData(), event.getReaderType(), event.getCardData());
        sendRpcRequest(action, event);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void sendStoneStartRequest(SendTxGwStoneStartRequestEvent event) {
        rpcActionTxGwStartStoneCheckout action = new rpcActionTxGwStartStoneCheckout(
                event.getCheckoutResponseData());
        sendRpcRequest(action, event);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void sendStoneCancelRequest(SendTxGwStoneCancelCheckoutRequestEvent event) {
        rpcActionTxGwCancelStoneCheckoutRequest action =
                new rpcActionTxGwCancelStoneCheckoutRequest();
        sendRpcRequest(action, event);
    }

    /**
     * Returns the value for key as a String, or null when params is null or lacks the key; a value
     * of any other type throws ClassCastException.
     */
    private String prepareParamsWithKey(Params params, Params.Key key) {
        String result = null;

        if (params != null && params.hasKey(key)) {
            result = (String) params.get(key);
        }
        return result;
    }

    /**
     * Common send path for every handler except the checkout-flow one; a directive, when present,
     * sets the action's URL through EndpointResolver before posting, and otherwise the action's
     * URL is left as the action built it.
     */
    private void sendRpcRequest(rpcAction action, DynamicCheckoutEvent event) {
        Directive directive = event.getDirective();
        RpcEventProgressHelper.RpcEventHandler handler = event.getHandler();

        if (directive != null) {
            EndpointResolver.setActionUrlForDirective(action, directive);
        }

        rpcManager.Instance().postAction(action, true, null, handler);
    }
}

package com.fenvevo.merchant.ui.Fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.merchant.Network.rpcEvents.emv.rpcEventEmvServerResponse;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventCheckout;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetTransactionStatus;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.events.CompleteTransactionEvent;
import com.fenvevo.merchant.events.SendCheckoutRequestEvent;
import com.fenvevo.merchant.events.SendGetTransactionStatusRequest;
import com.fenvevo.merchant.events.SendTxGwStoneCancelCheckoutRequestEvent;
import com.fenvevo.merchant.events.SendTxGwStoneStartRequestEvent;
import com.fenvevo.merchant.helpers.ProgressDialogHelper;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.helpers.TransactionHelper;
import com.fenvevo.merchant.serverdriven.FlowState;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Screen;

/**
 * Payment on a PAX terminal with a Stone reader: the terminal reads the card itself. The screen
 * creates the checkout, starts the Stone payment for it on the transaction gateway, and shows what
 * the gateway answers (a next screen such as the signature, or the result). While the answer says
 * the payment is still pending on the terminal, the transaction status is polled every 3 s as long
 * as the screen is resumed. Until the payment ends the user may cancel it at the gateway.
 */
public class StoneCheckoutFragment extends CheckoutFragment {

    private static final int STATUS_POLLING_INTERVAL_MS = 3000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mPollStatusRunnable = new Runnable() {
        @Override
        public void run() {
            CoreState.getBus().post(new SendGetTransactionStatusRequest(null, new StatusResponseHandler()));
        }
    };

    /**
     * Set while the payment is pending on the terminal and its status is being polled.
     */
    private boolean mPolling;

    /**
     * Set once the payment ended here (answered or cancelled), after which Back no longer
     * offers to cancel it.
     */
    private boolean mPaymentFinished;

    /**
     * The flow state is not needed here: the terminal reads the card, so no reader of the flow is
     * looked for.
     */
    public static StoneCheckoutFragment newInstance(Screen screenData, FlowState flowState) {
        return withScreenData(new StoneCheckoutFragment(), screenData);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated screen belongs to a payment already started.
        if (savedInstanceState == null) {
            startPayment();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stone_checkout, container, false);
        TextView message = view.findViewById(R.id.stone_message);
        if (getScreenData().getMessage() != null) {
            message.setText(getScreenData().getMessage());
        }
        return view;
    }

    private void startPayment() {
        // A following signature screen sends its data on the same API.
        CoreState.Instance().getCheckoutFlowController().setApi(Directive.Api.TXGW_STONE_PAYMENT);
        CoreState.Instance().getPaymentController().setApi(Directive.Api.TXGW_STONE_PAYMENT);

        CoreState.getBus().post(new SendCheckoutRequestEvent(Directive.SEND_TXGW_CHECKOUT,
                new CheckoutResponseHandler(), null));
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPolling) {
            mHandler.postDelayed(mPollStatusRunnable, 0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mHandler.removeCallbacks(mPollStatusRunnable);
    }

    private void pollStatusLater() {
        mPolling = true;
        mHandler.postDelayed(mPollStatusRunnable, STATUS_POLLING_INTERVAL_MS);
    }

    /**
     * Pending at the gateway, or waiting for the customer at the terminal.
     */
    private static boolean isPending(TransactionStatus status) {
        return status == TransactionStatus.PENDING || TransactionStatus.isTransactionPending(status);
    }

    private void stopPolling() {
        mPolling = false;
        mHandler.removeCallbacks(mPollStatusRunnable);
    }

    @Override
    public boolean handleOnBackPressed() {
        if (!mPaymentFinished) {
            showConfirmCancelPayment(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancelPayment();
                }
            }, null);
        }
        return true;
    }

    /**
     * The gateway method of the cancel is the action's own, so the directive only names the API.
     */
    private void cancelPayment() {
        mPaymentFinished = true;
        stopPolling();
        CoreState.getBus().post(new SendTxGwStoneCancelCheckoutRequestEvent(
                Directive.createForApiCall(Directive.Api.TXGW_STONE_PAYMENT, null),
                new StoneResponseHandler(TransactionStatus.CANCELLED_IN_APP)));
    }

    @Override
    public String getTitle() {
        return getScreenData().getTitle();
    }

    private void failTransaction() {
        mPaymentFinished = true;
        stopPolling();
        CoreState.getBus().post(new CompleteTransactionEvent(
                OrderModel.Instance().getTransactionId(), TransactionStatus.FAILED));
    }

    private class CheckoutResponseHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventCheckout> {

        private CheckoutResponseHandler() {
            super(ProgressDialogHelper.getProcessingDialog(getActivity()));
        }

        @Override
        public void onSuccess(rpcEventCheckout event) {
            TransactionHelper.storeTransactionIdsForOrder(event);
            CoreState.getBus().post(new SendTxGwStoneStartRequestEvent(
                    Directive.createForApiCall(Directive.Api.TXGW_STONE_PAYMENT, Directive.Method.START),
                    new StoneResponseHandler(null), event.getCheckoutResponseData()));
        }

        @Override
        public void onError(rpcEvent event) {
            failTransaction();
        }
    }

    /**
     * Keeps the gateway's id of the payment, which a cancel names, and hands the answer on as the
     * completion: its screens when it has some, otherwise its status, or the given status for a
     * cancel. A started payment still pending on the terminal, with nothing to show, is polled.
     */
    private class StoneResponseHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventEmvServerResponse> {

        private final TransactionStatus mStatus;

        private StoneResponseHandler(TransactionStatus status) {
            mStatus = status;
        }

        @Override
        public void onSuccess(rpcEventEmvServerResponse event) {
            if (event.getTxId() != null) {
                OrderModel.Instance().setTxGatewayTransactionId(event.getTxId());
            }
            TransactionHelper.storeTransactionInfo(event);
            TransactionStatus status = mStatus != null ? mStatus : event.getTransactionStatus();
            CompleteTransactionEvent completion = new CompleteTransactionEvent(
                    OrderModel.Instance().getTransactionId(), status, event.getResultString());
            if (mStatus == null && isPending(status) && !completion.hasScreens()) {
                pollStatusLater();
                return;
            }
            mPaymentFinished = true;
            CoreState.getBus().post(completion);
        }

        @Override
        public void onError(rpcEvent event) {
            failTransaction();
        }
    }

    /**
     * Errors, such as a lost connection, only mean the status is asked again later.
     */
    private class StatusResponseHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventGetTransactionStatus> {

        @Override
        public void onSuccess(rpcEventGetTransactionStatus event) {
            if (!mPolling) {
                return;
            }
            TransactionStatus status = event.getTransactionStatus();
            if (!event.hasScreens() && isPending(status)) {
                pollStatusLater();
                return;
            }
            stopPolling();
            mPaymentFinished = true;
            TransactionHelper.storeTransactionInfo(event);
            CoreState.getBus().post(new CompleteTransactionEvent(OrderModel.Instance().getTransactionId(),
                    status, event.getResultString()));
        }

        @Override
        public void onError(rpcEvent event) {
            if (mPolling) {
                pollStatusLater();
            }
        }

        @Override
        public void showErrorMessage(rpcEvent event) {
        }
    }
}

package com.fenvevo.merchant.controllers;

import android.app.Dialog;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.merchant.Network.rpcActions.emv.rpcActionAppSelection;
import com.fenvevo.merchant.Network.rpcActions.emv.rpcActionCancelPayment;
import com.fenvevo.merchant.Network.rpcActions.emv.rpcActionEmvBase;
import com.fenvevo.merchant.Network.rpcActions.emv.rpcActionReaderResponses;
import com.fenvevo.merchant.Network.rpcActions.emv.rpcActionSendSignature;
import com.fenvevo.merchant.Network.rpcActions.emv.rpcActionStartEmvFlow;
import com.fenvevo.merchant.Network.rpcEvents.emv.rpcEventEmvServerResponse;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventCheckout;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.cardreader.UnsupportedReaderOperationException;
import com.fenvevo.merchant.cardreader.events.CardReaderErrorEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderResponseEvent;
import com.fenvevo.merchant.cardreader.events.ProtectedModeEnteredEvent;
import com.fenvevo.merchant.cardreader.events.WaitForCardResultEvent;
import com.fenvevo.merchant.events.CheckoutScreensReceivedEvent;
import com.fenvevo.merchant.events.CompleteTransactionEvent;
import com.fenvevo.merchant.events.EmvUserActionEvent;
import com.fenvevo.merchant.events.SendCancelPaymentEvent;
import com.fenvevo.merchant.events.SendCheckoutRequestEvent;
import com.fenvevo.merchant.events.SendSignatureEvent;
import com.fenvevo.merchant.helpers.EmvCancelReason;
import com.fenvevo.merchant.helpers.EndpointResolver;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.helpers.TransactionHelper;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Params;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.Devices.PinPlusReaderDevice;
import com.fenvevo.readerlib.model.ReaderResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs card payments with readers that do EMV (PIN+ and the Datecs EMV reader) and sends the
 * payment requests of the other readers. An EMV payment is a relay between the transaction
 * gateway and the reader: the checkout is created, the reader enters protected mode, and from
 * then on every server answer says what the reader does next, and the reader's answers go back
 * to the server, until the server reports the transaction's status.
 * <p>
 * Besides the transaction fields, a server answer may carry in its result:
 * <ul>
 * <li>"tx_id": the gateway's id of the payment, sent back with every later request;</li>
 * <li>"reader": {"messages": [Base64 frames], "timeouts": [ms, ...]}: frames for the reader,
 * whose answers go back as "send_responses";</li>
 * <li>"wait_for_card": true: the reader waits for a card; the result goes back as "insert_card"
 * (Datecs) or "send_responses" (PIN+);</li>
 * <li>"message": the key of the transaction message the reader screen shows now;</li>
 * <li>"leave_protected_mode": a Base64 frame that takes the reader out of protected mode, kept
 * for a later payment that finds the reader still in it;</li>
 * <li>"screens": screens for the user, for example signature or application selection, whose
 * input comes back as an EmvUserActionEvent.</li>
 * </ul>
 * A status other than pending ends the payment.
 */
public class EmvCardReaderController {

    static final String RESULT_READER = "reader";
    static final String RESULT_MESSAGES = "messages";
    static final String RESULT_TIMEOUTS = "timeouts";
    static final String RESULT_WAIT_FOR_CARD = "wait_for_card";
    static final String RESULT_MESSAGE = "message";
    static final String RESULT_LEAVE_PROTECTED_MODE = "leave_protected_mode";
    static final String RESULT_SCREENS = "screens";

    private Directive.Api mApi;

    private ReaderLibManager mReaderLibManager;
    private CardReaderDevice mDevice;
    private Map mTransactionMessages;
    private CheckoutResponseData mCheckoutResponseData;
    private String mTxId;
    private List<ReaderResponse> mLastReaderResponses;
    private String mEmvMessage;

    private boolean mIsTransactionRunning;
    private boolean mIsWaitingForCard;
    private boolean mIsCancelling;
    private boolean mIsPaused;
    /**
     * A server answer that came while paused; it is handled on resume.
     */
    private rpcEventEmvServerResponse mPendingResponse;

    @Inject
    public EmvCardReaderController() {
        CoreState.getBus().register(this);
    }

    /**
     * The api the payment requests go to, as given by the reader or the card scheme.
     */
    public void setApi(Directive.Api api) {
        mApi = api;
    }

    public Directive.Api getApi() {
        return mApi;
    }

    /**
     * Starts an EMV payment with a ready reader. The messages map the server's message keys to
     * the texts shown while the payment runs; it may be null.
     */
    public void startNewTransaction(CardReaderDevice device, ReaderLibManager readerLibManager, Map transactionMessages) {
        mDevice = device;
        mReaderLibManager = readerLibManager;
        mTransactionMessages = transactionMessages;
        mCheckoutResponseData = null;
        mTxId = null;
        mLastReaderResponses = null;
        mEmvMessage = null;
        mPendingResponse = null;
        mIsWaitingForCard = false;
        mIsCancelling = false;
        mIsPaused = false;
        mIsTransactionRunning = true;

        SendCheckoutRequestEvent checkoutEvent = new SendCheckoutRequestEvent(new CheckoutResponseHandler(), null, device.getDeviceInfo());
        checkoutEvent.setDirective(Directive.SEND_TXGW_CHECKOUT);
        CoreState.getBus().post(checkoutEvent);
    }

    /**
     * Tells the server that the payment is cancelled; the payment ends when it answers. Before
     * the server knows the payment it ends at once.
     */
    public void cancelTransactionByUser(EmvCancelReason reason) {
        if (!mIsTransactionRunning || mIsCancelling) {
            return;
        }
        mIsCancelling = true;
        mIsWaitingForCard = false;

        if (mTxId == null) {
            finishTransaction(TransactionStatus.CANCELLED_IN_APP, null);
            return;
        }
        sendToServer(new rpcActionCancelPayment(mTxId, reason, mLastReaderResponses), null,
                new FinishingResponseHandler(TransactionStatus.CANCELLED_IN_APP, null));
    }

    public boolean hasEmvMessage() {
        return mEmvMessage != null;
    }

    public String getEmvMessage() {
        return mEmvMessage;
    }

    /**
     * Server answers are held from now on until resumeTransaction.
     */
    public void pauseTransaction() {
        mIsPaused = true;
    }

    public void resumeTransaction() {
        mIsPaused = false;
        rpcEventEmvServerResponse pending = mPendingResponse;
        mPendingResponse = null;
        if (pending != null) {
            handleServerResponse(pending);
        }
    }

    public boolean isTransactionRunning() {
        return mIsTransactionRunning;
    }

    public boolean isWaitingForCard() {
        return mIsWaitingForCard;
    }

    // Reader events

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProtectedModeEntered(ProtectedModeEnteredEvent event) {
        if (!isRelaying()) {
            return;
        }
        sendToServer(new rpcActionStartEmvFlow(mCheckoutResponseData, event.getReaderResponse(), mDevice.getDeviceInfo()),
                null, new EmvServerResponseHandler(null));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReaderResponses(CardReaderResponseEvent event) {
        if (!isRelaying()) {
            return;
        }
        mLastReaderResponses = event.getReaderResponses();
        sendToServer(new rpcActionReaderResponses(mTxId, event.getReaderResponses()), null, new EmvServerResponseHandler(null));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWaitForCardResult(WaitForCardResultEvent event) {
        if (!isRelaying()) {
            return;
        }
        mIsWaitingForCard = false;
        rpcActionReaderResponses action;
        if (event.getDatecsProcessingResult() != null) {
            action = new rpcActionReaderResponses(mTxId, event.getDatecsProcessingResult());
        } else {
            mLastReaderResponses = Collections.singletonList(event.getPinPlusReaderResponse());
            action = new rpcActionReaderResponses(mTxId, mLastReaderResponses);
        }
        sendToServer(action, null, new EmvServerResponseHandler(null));
    }

    /**
     * A reader failing during the payment cancels it on the server, with the reader's answers.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReaderError(CardReaderErrorEvent event) {
        if (!isRelaying()) {
            return;
        }
        Log.e("Reader error during EMV payment: " + event);
        mIsCancelling = true;
        mIsWaitingForCard = false;
        if (mTxId == null) {
            finishTransaction(TransactionStatus.READER_ERROR, null);
            return;
        }
        sendToServer(new rpcActionCancelPayment(mTxId, EmvCancelReason.READER_ERROR, event.getReaderResponses()), null,
                new FinishingResponseHandler(TransactionStatus.READER_ERROR, null));
    }

    // User input on the screens the server asked for

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEmvUserAction(EmvUserActionEvent event) {
        if (!mIsTransactionRunning) {
            return;
        }
        switch (event.getUserAction()) {
            case CANCEL:
                cancelTransactionByUser(EmvCancelReason.CANCELLATION_BY_USER);
                break;

            case SIGNATURE:
                JSONObject signature = (JSONObject) event.getParams().get(Params.Key.SIGNATURE);
                sendToServer(new rpcActionSendSignature(mTxId, signature), event.getDirective(),
                        new EmvServerResponseHandler(event.getProgressDialog()));
                break;

            case SELECTION:
                Map<String, Object> selection = new HashMap<>();
                Params params = event.getParams();
                if (params != null) {
                    for (String key : params.getKeys()) {
                        selection.put(key, params.get(key));
                    }
                }
                sendToServer(new rpcActionAppSelection(mTxId, selection), event.getDirective(),
                        new EmvServerResponseHandler(event.getProgressDialog()));
                break;
        }
    }

    // Payment requests of readers without EMV relay (e-commerce chip, manual entry, Stone)

    /**
     * A running EMV payment ends here; the server's answer goes to the event's handler.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSendCancelPayment(SendCancelPaymentEvent event) {
        mIsTransactionRunning = false;
        mIsWaitingForCard = false;
        rpcActionCancelPayment action = new rpcActionCancelPayment(event.getTransactionId(), event.getReason(),
                event.getReaderResponses());
        postWithApi(action, event.getHandler());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSendSignature(SendSignatureEvent event) {
        JSONObject signature = (JSONObject) event.getParams().get(Params.Key.SIGNATURE);
        rpcActionSendSignature action = new rpcActionSendSignature(OrderModel.Instance().getTransactionId(), signature);
        postWithApi(action, event.getHandler());
    }

    // Server answers

    private void handleServerResponse(rpcEventEmvServerResponse response) {
        if (!mIsTransactionRunning) {
            return;
        }
        if (mIsPaused) {
            mPendingResponse = response;
            return;
        }

        if (response.getTxId() != null) {
            mTxId = response.getTxId();
            OrderModel.Instance().setTransactionId(mTxId);
        }

        JSONObject result = response.getResultObject();
        String leaveCommand = jsonUtil.getString(result, RESULT_LEAVE_PROTECTED_MODE);
        if (leaveCommand != null) {
            CoreState.Instance().getUserPreferences().setLeaveProtectedModeCommand(leaveCommand);
        }

        String messageKey = jsonUtil.getString(result, RESULT_MESSAGE);
        if (messageKey != null) {
            mEmvMessage = lookUpMessage(messageKey);
        }

        TransactionStatus status = response.getTransactionStatus();
        if (status != TransactionStatus.UNKNOWN && status != TransactionStatus.PENDING) {
            TransactionHelper.storeTransactionInfo(response);
            finishTransaction(status, response.getResultString());
            return;
        }

        JSONObject reader = jsonUtil.getJSONObject(result, RESULT_READER);
        if (reader != null && reader.optJSONArray(RESULT_MESSAGES) != null) {
            sendToReader(reader);
            return;
        }

        if (jsonUtil.getBool(result, RESULT_WAIT_FOR_CARD, false)) {
            mIsWaitingForCard = true;
            try {
                if (!mReaderLibManager.waitForCard()) {
                    failOnReader();
                }
            } catch (UnsupportedReaderOperationException e) {
                Log.e("Reader cannot wait for a card", e);
                failOnReader();
            }
            return;
        }

        if (result != null && result.optJSONArray(RESULT_SCREENS) != null) {
            CoreState.getBus().post(new CheckoutScreensReceivedEvent(response.getResultString()));
            return;
        }

        Log.e("EMV answer without a next step: " + response.getResultString());
        finishTransaction(TransactionStatus.UNEXPECTED_RESPONSE, response.getResultString());
    }

    private void sendToReader(JSONObject reader) {
        JSONArray messages = reader.optJSONArray(RESULT_MESSAGES);
        JSONArray timeouts = reader.optJSONArray(RESULT_TIMEOUTS);
        List<String> requests = new ArrayList<>();
        List<Integer> timeoutsMs = new ArrayList<>();
        for (int i = 0; i < messages.length(); i++) {
            requests.add(messages.optString(i));
            timeoutsMs.add(timeouts != null && i < timeouts.length() ? timeouts.optInt(i) : null);
        }

        try {
            if (!mReaderLibManager.processMessages(requests, timeoutsMs)) {
                failOnReader();
            }
        } catch (UnsupportedReaderOperationException e) {
            Log.e("Reader cannot process EMV messages", e);
            failOnReader();
        }
    }

    private void enterProtectedMode() {
        try {
            if (!mReaderLibManager.enterProtectedMode()) {
                failOnReader();
            }
        } catch (UnsupportedReaderOperationException e) {
            Log.e("Reader has no protected mode", e);
            failOnReader();
        }
    }

    private void failOnReader() {
        if (mTxId == null) {
            finishTransaction(TransactionStatus.READER_ERROR, null);
            return;
        }
        mIsCancelling = true;
        sendToServer(new rpcActionCancelPayment(mTxId, EmvCancelReason.READER_ERROR, mLastReaderResponses), null,
                new FinishingResponseHandler(TransactionStatus.READER_ERROR, null));
    }

    /**
     * Ends the payment and tells the screens. A PIN+ reader goes back to its idle text.
     */
    private void finishTransaction(TransactionStatus status, String resultJson) {
        mIsTransactionRunning = false;
        mIsWaitingForCard = false;
        mIsCancelling = false;
        mPendingResponse = null;
        mEmvMessage = null;

        if (mDevice instanceof PinPlusReaderDevice && mReaderLibManager != null) {
            mReaderLibManager.showDefaultMessageOnPinPlusDevice();
        }

        CoreState.getBus().post(new CompleteTransactionEvent(OrderModel.Instance().getTransactionId(), status, resultJson));
    }

    /**
     * Null when the key has no text; the screen then shows its own.
     */
    private String lookUpMessage(String key) {
        if (mTransactionMessages == null) {
            return null;
        }
        Object message = mTransactionMessages.get(key);
        return message == null ? null : message.toString();
    }

    private boolean isRelaying() {
        return mIsTransactionRunning && !mIsCancelling;
    }

    /**
     * The directive, when given, decides where the action goes; otherwise the api does.
     */
    private void sendToServer(rpcActionEmvBase action, Directive directive, Object handler) {
        if (directive != null) {
            EndpointResolver.setActionUrlForDirective(action, directive);
            rpcManager.Instance().postAction(action, handler);
        } else {
            postWithApi(action, handler);
        }
    }

    private void postWithApi(rpcActionEmvBase action, Object handler) {
        if (mApi != null) {
            EndpointResolver.setActionUrlForApi(action, mApi);
        }
        rpcManager.Instance().postAction(action, handler);
    }

    /**
     * An answer to a step of the running payment. An error ends the payment, as lost connection
     * or failed.
     */
    private abstract class PaymentResponseHandler<T extends rpcEvent> extends RpcEventProgressHelper.ResponseProgressHandler<T> {

        PaymentResponseHandler(Dialog progressDialog) {
            super(progressDialog);
        }

        @Override
        public void onError(rpcEvent event) {
            if (mIsTransactionRunning) {
                finishTransaction(event.isIOError() ? TransactionStatus.SERVER_CONNECTION_LOST : TransactionStatus.FAILED,
                        event.getResultString());
            }
        }

        @Override
        public void showErrorMessage(rpcEvent event) {
            // The result screen tells the user.
        }
    }

    /**
     * The checkout exists: the reader enters protected mode, whose answer starts the EMV flow.
     */
    private class CheckoutResponseHandler extends PaymentResponseHandler<rpcEventCheckout> {

        CheckoutResponseHandler() {
            super(null);
        }

        @Override
        public void onSuccess(rpcEventCheckout event) {
            if (!isRelaying()) {
                return;
            }
            mCheckoutResponseData = event.getCheckoutResponseData();
            enterProtectedMode();
        }
    }

    private class EmvServerResponseHandler extends PaymentResponseHandler<rpcEventEmvServerResponse> {

        EmvServerResponseHandler(Dialog progressDialog) {
            super(progressDialog);
        }

        @Override
        public void onSuccess(rpcEventEmvServerResponse event) {
            handleServerResponse(event);
        }
    }

    /**
     * Ends the payment with a fixed status whatever the server answers.
     */
    private class FinishingResponseHandler extends PaymentResponseHandler<rpcEvent> {

        private final TransactionStatus mStatus;

        FinishingResponseHandler(TransactionStatus status, Dialog progressDialog) {
            super(progressDialog);
            mStatus = status;
        }

        @Override
        public void onSuccess(rpcEvent event) {
            if (mIsTransactionRunning) {
                finishTransaction(mStatus, event.getResultString());
            }
        }

        @Override
        public void onError(rpcEvent event) {
            if (mIsTransactionRunning) {
                finishTransaction(mStatus, null);
            }
        }
    }
}

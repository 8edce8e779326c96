/*
 * Shows the failed or cancelled payment screen and, for some outcomes, keeps asking the server
 * until the transaction's final state is known. Static factories turn a TransactionStatus and
 * error text into a ScreenType plus string resources, or wrap a server-sent Screen as DYNAMIC;
 * onCreate reads these values back through TxFailedFragmentBuilder and Icepick. onCreateView binds
 * the views and lets the type choose the starting layout state, and onActivityCreated then fills
 * the texts from resources or from the Screen. Polling types post status requests on the event
 * bus, and their handler retries every two seconds, cancels the payment after about thirty seconds
 * in PENDING, and ends either by posting CompleteTransactionEvent or by showing a not-processed
 * message. A feature flag switches layouts, icons and where the title is shown.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetTransactionStatus;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.api.LoadSumUpPaymentsActivity;
import com.fenvevo.merchant.api.SumUpAPI;
import com.fenvevo.merchant.events.CheckoutScreensReceivedEvent;
import com.fenvevo.merchant.events.CompleteTransactionEvent;
import com.fenvevo.merchant.events.SendCancelPaymentEvent;
import com.fenvevo.merchant.events.SendGetTransactionStatusRequest;
import com.fenvevo.merchant.helpers.EmvCancelReason;
import com.fenvevo.merchant.helpers.PosHelper;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.ButtonData;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.ui.Activities.LoginActivity;
import com.fenvevo.merchant.util.FeatureUtils;
import com.fenvevo.merchant.util.OSUtils;
import com.fenvevo.merchant.util.ThemeUtils;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;

import icepick.Icepick;

import javax.inject.Inject;

public class TxFailedFragment extends CheckoutFragment {

    /**
     * Decides what the screen does after its views exist. STATIC_POLL and
     * STATIC_WAIT_FOR_SERVER_CANCEL start with the spinner, STATIC_READER_NOT_DETECTED shows the
     * support layout, and the rest show a finished result. DYNAMIC is the only type built with
     * mScreenData.
     */
    enum ScreenType {
        STATIC_GENERIC_CANCEL,
        STATIC_POLL,
        STATIC_READER_NOT_DETECTED,
        STATIC_READER_ERROR,
        STATIC_OTHER,
        STATIC_WAIT_FOR_SERVER_CANCEL,
        DYNAMIC
    }

    /**
     * These three fields are filled when the constructor calls CoreState's inject, before any
     * lifecycle callback reads them.
     */
    @Inject
    ImageLoader mImageLoader;

    @Inject
    UserModel mUserModel;

    @Inject
    PosHelper mPosHelper;

    private ImageView mImageView;
    private TextView mFirstMessage;
    private TextView mSecondMessage;
    private Button mDismissButton;
    private View mDivider;
    private TextView mTransactionStatus;

    /**
     * Non-null only while the endless I/O error banner from the status polling is on screen. It
     * stops a second banner from stacking up on each failed poll.
     */
    private Crouton mCrouton;
    /**
     * Wall-clock time of the first PENDING poll answer. It is null until then and is never reset,
     * so the pending limit counts from that first PENDING answer.
     */
    private Long mPendingSinceMs;
    private View mWaitForServerView;
    /**
     * Runs the delayed status polls. A no-argument Handler posts to the looper of the thread that
     * constructed the fragment.
     */
    private Handler mUiHandler = new Handler();

    /**
     * The fields from mType through mFirstErrorMessageRes are package-private so
     * TxFailedFragment$$Icepick can read and write them directly across recreation.
     */
    ScreenType mType;

    Screen mScreenData;

    /**
     * Zero when the factory is not given a code. The dismiss button gives 1002, 1006 and 1000
     * special handling.
     */
    int mErrorCode;

    String mErrorMessage;

    /**
     * These three are resource ids where 0 means none. setTextViewValue treats 0 as "no fallback
     * text".
     */
    int mScreenTitleRes;

    int mSecondErrorMessageRes;

    int mFirstErrorMessageRes;

    private View mRootView;

    private View mReaderDetectionErrorLayout;

    /**
     * Injection runs here rather than in onCreate, so the injected fields are ready even for code
     * that runs before the view exists.
     */
    public TxFailedFragment() {
        CoreState.Instance().inject(this);
    }

    public static TxFailedFragment newInstance(String errorMessage, TransactionStatus status) {
        return newInstance(errorMessage, status, 0);
    }

    /**
     * The checks run in order, and the first match wins. For example, CANCELLED_IN_APP_LOCAL with
     * an empty message gives the generic cancel screen, but the same status with a message falls
     * through every branch to STATIC_OTHER and shows that message.
     */
    public static TxFailedFragment newInstance(String errorMessage, TransactionStatus status, int errorCode) {
        if (TransactionStatus.CANCELLED_IN_APP_LOCAL == status && TextUtils.isEmpty(errorMessage)) {
            return newInstanceForGenericCancel();
        } else if ((TransactionStatus.CUSTOMER_ENTRY_CANCELLED == status
                || TransactionStatus.CANCELLED_IN_APP == status)
                && TextUtils.isEmpty(errorMessage)) {
            return newInstanceForWaitForServerCancel();
        } else if (TransactionStatus.SERVER_CONNECTION_LOST == status) {
            return newInstanceForConnectionLost();
        } else if (TransactionStatus.READER_ERROR == status) {
            return newInstanceForReaderError();
        } else if (TransactionStatus.READER_NOT_DETECTED == status) {
            return newInstanceForReaderNotDetected();
        } else if (TransactionStatus.UNEXPECTED_RESPONSE == status) {
            return newInstanceForUnexpectedResponse();
        } else {
            // This branch covers any status not named above, and a cancel status that carries its
            // own message. It shows that message and code under a payment-failure title.
            return new TxFailedFragmentBuilder(ScreenType.STATIC_OTHER)
                    .errorMessage(errorMessage)
                    .errorCode(errorCode)
                    .screenTitleRes(R.string.sumup_l10n_payment_failure)
                    .build();
        }
    }

    /**
     * Used for server-driven screens. This is the only factory that sets mScreenData, which later
     * makes onActivityCreated use populateUiFromScreenData.
     */
    public static TxFailedFragment newInstance(Screen screenData) {
        return new TxFailedFragmentBuilder(ScreenType.DYNAMIC)
                .screenData(screenData)
                .build();
    }

    private static TxFailedFragment newInstanceForReaderError() {
        return new TxFailedFragmentBuilder(ScreenType.STATIC_READER_ERROR)
                .screenTitleRes(R.string.sumup_transaction_cancelled_generic)
                .firstErrorMessageRes(R.string.sumup_transaction_cancelled_reader_error)
                .secondErrorMessageRes(R.string.sumup_transaction_cancelled_reader_error_detail)
                .build();
    }

    private static TxFailedFragment newInstanceForWaitForServerCancel() {
        // The flag changes only the texts. Both branches give the wait-for-server type, which
        // opens with the spinner and hides both messages.
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            return new TxFailedFragmentBuilder(ScreenType.STATIC_WAIT_FOR_SERVER_CANCEL)
                    .screenTitleRes(R.string.sumup_please_wait)
                    .firstErrorMessageRes(R.string.sumup_tx_cancel_please_wait)
                    .build();
        } else {
            return new TxFailedFragmentBuilder(ScreenType.STATIC_WAIT_FOR_SERVER_CANCEL)
                    .screenTitleRes(R.string.sumup_transaction_cancelled_generic)
                    .build();
        }
    }

    private static TxFailedFragment newInstanceForGenericCancel() {
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            return new TxFailedFragmentBuilder(ScreenType.STATIC_GENERIC_CANCEL)
                    .screenTitleRes(R.string.sumup_transaction_cancelled_generic)
                    .firstErrorMessageRes(R.string.sumup_transaction_cancelled_card_not_charged)
                    .build();
        } else {
            return new TxFailedFragmentBuilder(ScreenType.STATIC_GENERIC_CANCEL)
                    .screenTitleRes(R.string.sumup_transaction_cancelled_generic)
                    .firstErrorMessageRes(R.string.sumup_transaction_cancelled_generic)
                    .secondErrorMessageRes(R.string.sumup_transaction_cancelled_card_not_charged)
                    .build();
        }
    }

    /**
     * Connection-lost and unexpected-response both map to STATIC_POLL. The screen therefore opens
     * loading and starts asking the server for the real outcome.
     */
    public static TxFailedFragment newInstanceForConnectionLost() {
        return new TxFailedFragmentBuilder(ScreenType.STATIC_POLL)
                .screenTitleRes(R.string.sumup_connection_lost)
                .firstErrorMessageRes(R.string.sumup_transaction_connection_lost)
                .secondErrorMessageRes(R.string.sumup_transaction_message_checking_status)
                .build();
    }

    public static TxFailedFragment newInstanceForUnexpectedResponse() {
        return new TxFailedFragmentBuilder(ScreenType.STATIC_POLL)
                .screenTitleRes(R.string.sumup_error)
                .firstErrorMessageRes(R.string.sumup_transaction_unexpected_response)
                .secondErrorMessageRes(R.string.sumup_transaction_message_checking_status)
                .build();
    }

    private static TxFailedFragment newInstanceForReaderNotDetected() {
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            return new TxFailedFragmentBuilder(ScreenType.STATIC_READER_NOT_DETECTED)
                    .screenTitleRes(R.string.sumup_transaction_cancelled_reader_detection_failed)
                    .build();
        } else {
            return new TxFailedFragmentBuilder(ScreenType.STATIC_READER_NOT_DETECTED)
                    .screenTitleRes(R.string.sumup_error)
                    .build();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Icepick.restoreInstanceState(this, savedInstanceState);
        // This runs after the Icepick restore, so any field the builder writes from the arguments
        // overrides the value restored from savedInstanceState.
        TxFailedFragmentBuilder.injectArguments(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The flag picks one of two layouts. transaction_status is looked up only under the same
        // flag, matching setTransactionStatus, which writes to that view only then.
        View rootView = inflater.inflate(
                FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0") ?
                        R.layout.fragment_tx_failed : R.layout.fragment_tx_failed_legacy,
                container, false);
        mRootView = rootView;
        mImageView = (ImageView) rootView.findViewById(R.id.fail_image);
        mDivider = rootView.findViewById(R.id.divider);
        mFirstMessage = (TextView) rootView.findViewById(R.id.first_message);
        mSecondMessage = (TextView) rootView.findViewById(R.id.second_message);
        mReaderDetectionErrorLayout = rootView.findViewById(R.id.reader_detection_error);
        mWaitForServerView = rootView.findViewById(R.id.progress_wait_for_server);
        mDismissButton = (Button) rootView.findViewById(R.id.btn_dismiss);
        mDismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An error result is sent back only when API information is populated. 1002 and
                // 1006 get their own result codes; every other code, including 0, gets the generic
                // transaction-failed result.
                if (mUserModel.APIInformation().isApiInformationPopulated()) {
                    switch (mErrorCode) {
                        case 1002:
                            sendAffiliateResponseError(
                                    SumUpAPI.Response.ResultCode.ERROR_INVALID_AFFILIATE_KEY,
                                    LoadSumUpPaymentsActivity.INVALID_AFFILIATE_KEY_MESSAGE);
                            break;
                        case 1006:
                            sendAffiliateResponseError(
                                    SumUpAPI.Response.ResultCode.ERROR_DUPLICATE_FOREIGN_TX_ID,
                                    LoadSumUpPaymentsActivity.DUPLICATE_FOREIGN_TX_ID_MESSAGE);
                            break;
                        default:
                            sendAffiliateResponseError(
                                    SumUpAPI.Response.ResultCode.ERROR_TRANSACTION_FAILED,
                                    LoadSumUpPaymentsActivity.TRANSACTION_FAILED_MESSAGE);
                            break;
                    }
                }

                // Expired access token: send the user back to login
                if (1000 == mErrorCode) {
                    LoginActivity.startForExpiredAccessToken(true);
                    cleanOrderTransactionDataAndFinish();
                }

                // Every dismissal ends here, clearing the order's transaction details and closing
                // the activity.
                resetTransactionAndFinish();
            }
        });
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            mTransactionStatus = (TextView) rootView.findViewById(R.id.transaction_status);
        }

        setupTypeRelatedComponents(rootView);
        return rootView;
    }

    /**
     * Posts a status request with a new handler each time. That handler's retry() calls back into
     * this method, which forms the two-second polling loop.
     */
    public void sendGetTransactionStatusRequestEvent() {
        CoreState.getBus().post(new SendGetTransactionStatusRequest(
                null,
                new GetTransactionStatusResponseHandler()));
    }

    /**
     * Reached only when a transaction has stayed PENDING past the limit. Its handler either
     * resumes polling on an I/O error or ends with the not-processed message.
     */
    private void cancelTransaction() {
        CoreState.getBus().post(new SendCancelPaymentEvent(
                EmvCancelReason.UNKNOWN,
                new CancelResponseHandler()));
    }

    /**
     * Needs the view fields bound in onCreateView. For STATIC_POLL, each creation of the view
     * sends a fresh first request.
     */
    private void setupTypeRelatedComponents(View rootView) {
        switch (mType) {
            case STATIC_POLL:
                updateUiForLoading();
                sendGetTransactionStatusRequestEvent();
                break;
            case STATIC_READER_NOT_DETECTED:
                showChipsigReaderDetectionError(rootView);
                break;
            case STATIC_WAIT_FOR_SERVER_CANCEL:
                updateUiForLoading();
                // Both messages and the reader layout are hidden, so only the title and the
                // spinner remain.
                mFirstMessage.setVisibility(View.GONE);
                mSecondMessage.setVisibility(View.GONE);
                mReaderDetectionErrorLayout.setVisibility(View.GONE);
                break;
            case DYNAMIC:
            case STATIC_GENERIC_CANCEL:
            case STATIC_OTHER:
            case STATIC_READER_ERROR:
            default:
                // Without the flag these types keep the visibilities the layout declares.
                if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
                    updateUiForEndState();
                }
        }
    }

    /**
     * Under the flag this reuses the end-state layout but hides both messages, leaving the
     * question-mark icon, the title and the support text.
     */
    private void showChipsigReaderDetectionError(View rootView) {
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            updateUiForEndState();
            mFirstMessage.setVisibility(View.GONE);
            mSecondMessage.setVisibility(View.GONE);
            mImageView.setImageDrawable(
                    VectorDrawableCompat.create(
                            getResources(),
                            R.drawable.sumup_vector_question_mark,
                            null));
        } else {
            mImageView.setImageResource(R.drawable.chipsig_not_detected);
        }
        mReaderDetectionErrorLayout.setVisibility(View.VISIBLE);

        // The null check lets a layout that lacks call_support_message skip the support text
        // entirely.
        TextView supportMessage = (TextView) rootView.findViewById(R.id.call_support_message);
        if (supportMessage != null) {
            // Auto-linking is switched on before setText, so the phone number in the formatted
            // string becomes a tel: link. Devices without telephony keep it as plain text.
            if (canHandlePhoneCalls()) {
                supportMessage.setAutoLinkMask(Linkify.ALL);
            }
            supportMessage.setText(
                    getResources().getString(
                            R.string.sumup_transaction_cancelled_reader_detection_failed_detail,
                            mUserModel.getUserVisibleSupportPhoneNumber()));
            // swapSpans must run after setText, because the auto-linked URL spans exist only then.
            if (canHandlePhoneCalls()) {
                swapSpans(supportMessage);
                supportMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onPhoneNumberClicked();
                    }
                });
            }
        }
    }

    /**
     * This is the final state for a poll that returned UNKNOWN, or a cancel that failed without an
     * I/O error. It sets the title, the failure icon and fixed texts, then applies the end-state
     * visibilities.
     */
    protected void showTransactionNotProcessedMessage() {
        setTransactionStatus(getString(R.string.sumup_transaction_cancelled_generic));
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            mImageView.setImageDrawable(
                    VectorDrawableCompat.create(
                            getResources(),
                            R.drawable.sumup_vector_tx_failed,
                            null));
        } else {
            mImageView.setImageResource(R.drawable.ic_failed);
        }
        mFirstMessage.setText(R.string.sumup_transaction_not_processed_desc);
        mSecondMessage.setText(R.string.sumup_transaction_not_processed_details);
        updateUiForEndState();
    }

    /**
     * Hides the result parts and shows the spinner. Under the flag the button and divider become
     * INVISIBLE instead of GONE, so they keep their space in the layout.
     */
    private void updateUiForLoading() {
        mImageView.setVisibility(View.GONE);
        mDismissButton.setVisibility(View.GONE);
        mDivider.setVisibility(View.GONE);
        mWaitForServerView.setVisibility(View.VISIBLE);
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            mDismissButton.setVisibility(View.INVISIBLE);
            mDivider.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Undoes updateUiForLoading and shows both messages. Under the flag it also paints the root
     * view and status bar with the theme's warning color, which needs an attached activity.
     */
    private void updateUiForEndState() {
        mImageView.setVisibility(View.VISIBLE);
        mWaitForServerView.setVisibility(View.GONE);
        mDivider.setVisibility(View.VISIBLE);
        mDismissButton.setVisibility(View.VISIBLE);
        mFirstMessage.setVisibility(View.VISIBLE);
        mSecondMessage.setVisibility(View.VISIBLE);

        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            mRootView.setBackgroundColor(ThemeUtils.getColorFromThemeAttribute(
                    R.attr.sumupColorWarning, getContext()));
            getActivity().getWindow().setStatusBarColor(ThemeUtils.getColorFromThemeAttribute(
                    R.attr.sumupColorWarning, getContext()));
        }
    }

    protected void onPhoneNumberClicked() {
        OSUtils.startIntentDialSupportAction(getActivity());
    }

    // Replaces the auto-linked "tel:" spans with spans that go through onPhoneNumberClicked()
    private void swapSpans(TextView messageView) {
        // The cast relies on auto-linking having produced Spannable text. Spans are swapped over
        // the same range, so the visible text does not change.
        Spannable buffer = (Spannable) messageView.getText();
        URLSpan spans[] = messageView.getUrls();
        for (final URLSpan span : spans) {
            if (span.getURL().toString().startsWith("tel:")) {
                ClickableSpan clickable = new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        onPhoneNumberClicked();
                    }
                };
                buffer.setSpan(
                        clickable,
                        buffer.getSpanStart(span),
                        buffer.getSpanEnd(span),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Removing the URL span leaves only the new span, so a tap goes to
                // onPhoneNumberClicked instead of the span's own link action.
                buffer.removeSpan(span);
            }
        }
    }

    /**
     * Uses getActivity(), so it must be called only while the fragment is attached.
     */
    private boolean canHandlePhoneCalls() {
        PackageManager manager = getActivity().getPackageManager();
        return manager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * Shared exit for the dismiss button and back: transaction details are cleared before the
     * activity finishes.
     */
    private void resetTransactionAndFinish() {
        OrderModel.Instance().resetTransactionDetails();
        getActivity().finish();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This runs after onCreateView because both paths write to the bound views. mScreenData is
        // non-null only for DYNAMIC screens.
        if (null == mScreenData) {
            populateUiFromLocalResources();
        } else {
            populateUiFromScreenData();
        }

        mPosHelper.createOrderMetadata();
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(false);
        }
    }

    private void populateUiFromLocalResources() {
        // Every static factory shown sets screenTitleRes, so getString receives a real id here.
        // The first message prefers mErrorMessage, which only STATIC_OTHER sets; the second always
        // comes from its resource.
        setTransactionStatus(getString(mScreenTitleRes));
        setTextViewValue(mFirstMessage, mErrorMessage, mFirstErrorMessageRes);
        setTextViewValue(mSecondMessage, null, mSecondErrorMessageRes);
    }

    /**
     * Text wins over the resource. (null, 0) hides the view; ("Declined", 0) shows "Declined";
     * (null, id) shows the resource; ("Declined", id) still shows "Declined".
     */
    private void setTextViewValue(TextView textView, String primaryValue, int fallbackTextResource) {
        // Hide if no text available
        if (TextUtils.isEmpty(primaryValue) && fallbackTextResource == 0) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(primaryValue)) {
                textView.setText(fallbackTextResource);
            } else {
                textView.setText(primaryValue);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    protected boolean shouldShowTotalBar() {
        return false;
    }

    /**
     * A missing supplementary text leaves the layout's own text in place. The second message is
     * also made visible, while the first keeps its current visibility.
     */
    private void populateUiFromScreenData() {
        setTransactionStatus(mScreenData.getTitle());
        setUpImageView(mScreenData, mImageLoader, mImageView, "failed");

        String firstMessage = mScreenData.getSuppInfo("message_text_1", String.class);
        if (firstMessage != null) {
            mFirstMessage.setText(firstMessage);
        }

        String secondMessage = mScreenData.getSuppInfo("message_text_2", String.class);
        if (secondMessage != null) {
            mSecondMessage.setText(secondMessage);
            mSecondMessage.setVisibility(View.VISIBLE);
        }

        // Only the label comes from the screen. A click still runs the listener set in
        // onCreateView.
        ButtonData dismissButton = mScreenData.getButton("dismiss_button");
        if (dismissButton != null) {
            mDismissButton.setText(dismissButton.getName());
        }
    }

    /**
     * Under the flag the title goes into the transaction_status view and the activity title is
     * blanked; otherwise the activity title is used. mTransactionStatus is null without the flag,
     * so this check must stay aligned with onCreateView.
     */
    private void setTransactionStatus(String screenTitle) {
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            mTransactionStatus.setText(screenTitle);
            getActivity().setTitle("");
        } else {
            getActivity().setTitle(screenTitle);
        }
    }

    @Override
    public boolean handleOnBackPressed() {
        // Affiliate transactions get the transaction-failed result whatever mErrorCode holds,
        // unlike with the dismiss button. Returning true marks the back press as handled.
        if (mUserModel.isAffiliateTransaction()) {
            sendAffiliateResponseError(
                    SumUpAPI.Response.ResultCode.ERROR_TRANSACTION_FAILED,
                    LoadSumUpPaymentsActivity.TRANSACTION_FAILED_MESSAGE);
        }
        resetTransactionAndFinish();
        return true;
    }

    @Override
    public String getTitle() {
        // Returns empty under the flag because the title is shown in the layout. Without the flag,
        // static screens return null and rely on setTransactionStatus.
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            return "";
        } else if (null != mScreenData) {
            return mScreenData.getTitle();
        } else {
            return null;
        }
    }

    /**
     * Each status request gets a new instance, but the pending timer and banner live in the
     * fragment, so they carry over from poll to poll.
     */
    private class GetTransactionStatusResponseHandler extends RpcEventProgressHelper.ResponseProgressHandler {

        /**
         * Worked numbers: the first PENDING answer at t=0 stores the time. Polls spaced 2000 ms
         * apart (plus request time) keep retrying while the gap is at most 30000 ms. The first
         * PENDING answer after 30 s, around the sixteenth poll, calls cancelTransaction instead of
         * retrying.
         */
        private static final int MAX_WAIT_IN_PENDING = 30000;
        private static final int POLL_FREQUENCY_MS = 2000;

        public void retry() {
            // Stops the loop once the activity is gone or finishing, so nothing more is scheduled
            // after the screen closes.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            mUiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendGetTransactionStatusRequestEvent();
                }
            }, POLL_FREQUENCY_MS);
        }

        @Override
        public void onError(rpcEvent event) {
            // Every failed request, whether I/O or not, is retried after the poll delay.
            retry();
        }

        @Override
        public void showErrorMessage(rpcEvent event) {
            if (event.isIOError()) {
                // Shows at most one endless banner while polls keep failing with I/O errors.
                // onSuccess removes it.
                if (mCrouton == null
                        && getActivity() != null
                        && !getActivity().isFinishing()) {
                    TextView infoView = (TextView) getActivity().getLayoutInflater()
                            .inflate(R.layout.crouton_error, null);
                    infoView.setText(R.string.sumup_error_io);
                    mCrouton = Crouton.make(getActivity(), infoView);
                    mCrouton.setConfiguration(new Configuration.Builder().setDuration(Configuration.DURATION_INFINITE).build());
                    mCrouton.show();
                }
            } else {
                super.showErrorMessage(event);
            }
        }

        @Override
        public void onSuccess(rpcEvent event) {
            rpcEventGetTransactionStatus rpcEventGetTransactionStatus = (rpcEventGetTransactionStatus) event;
            // Any successful answer clears the banner and its guard before the activity check, so
            // a later failure can show the banner again.
            Crouton.cancelAllCroutons();
            mCrouton = null;

            if (getActivity() == null) {
                return;
            }

            // Screens from the server take priority. The outcome is posted as
            // CompleteTransactionEvent, and no further poll is scheduled.
            if (rpcEventGetTransactionStatus.hasScreens()) {
                CoreState.getBus().post(new CompleteTransactionEvent(
                        rpcEventGetTransactionStatus.getTransactionId(),
                        rpcEventGetTransactionStatus.getTransactionStatus(),
                        rpcEventGetTransactionStatus.getResultString()));
            } else if (rpcEventGetTransactionStatus.getTransactionStatus() == TransactionStatus.UNKNOWN) {
                // An UNKNOWN status ends polling with the not-processed message.
                showTransactionNotProcessedMessage();
            } else if (rpcEventGetTransactionStatus.getTransactionStatus() == TransactionStatus.PENDING) {
                if (mPendingSinceMs != null) {
                    if (System.currentTimeMillis() - mPendingSinceMs > MAX_WAIT_IN_PENDING) {
                        // has been pending too long already, cancel the tx.
                        cancelTransaction();
                    } else {
                        // status pending, but we'll continue polling
                        retry();
                    }
                } else {
                    // start pending timer and continue polling
                    mPendingSinceMs = System.currentTimeMillis();
                    retry();
                }

            } else {
                // Any other status without screens keeps polling with no time limit; only PENDING
                // is bounded.
                retry();
            }
        }
    }

    private class CancelResponseHandler extends RpcEventProgressHelper.ResponseProgressHandler {

        @Override
        public void onError(rpcEvent event) {
            if (event.isIOError()) {
                // An I/O failure resumes status polling. mPendingSinceMs still holds the old start
                // time, so the next PENDING answer sends another cancel at once.
                sendGetTransactionStatusRequestEvent();
            } else {
                // A non-I/O failure shows the final message, but only while the activity is still
                // usable.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                showTransactionNotProcessedMessage();
            }
        }

        @Override
        public void onSuccess(rpcEvent event) {
            // A successful cancel forwards the server's result string as new checkout screens.
            CoreState.getBus().post(new CheckoutScreensReceivedEvent(event.getResultString()));
        }
    }
}

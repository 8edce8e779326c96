/*
 * Hosts a checkout whose screens come from server JSON: the screens are parsed into a FlowState,
 * and each screen is shown as a fragment under one shared tag or launched as a separate activity.
 * Event bus handlers drive navigation, for example show-screen directives, newly received screens,
 * SMS sending and completed transactions. These handlers run only between onResume and onPause,
 * because the activity registers on the bus in onResume and unregisters in onPause. mFlowState is
 * the shared flow state; the generated Icepick injector saves and restores it, and onSafeCreate
 * builds it only when nothing was restored. A feature flag chooses between two layouts, and each
 * layout path finds its own set of views.
 */
package com.fenvevo.merchant.ui.Activities;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.json.JsonParsingException;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventCheckout;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.api.LoadSumUpPaymentsActivity;
import com.fenvevo.merchant.api.SumUpAPI;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.events.CheckoutScreensReceivedEvent;
import com.fenvevo.merchant.events.CompleteTransactionEvent;
import com.fenvevo.merchant.events.OrderUpdatedEvent;
import com.fenvevo.merchant.events.ScreenErrorEvent;
import com.fenvevo.merchant.events.SendCheckoutRequestEvent;
import com.fenvevo.merchant.events.ShowCheckoutScreenEvent;
import com.fenvevo.merchant.events.ShowCheckoutStaticScreenEvent;
import com.fenvevo.merchant.events.ShowSendSmsScreenEvent;
import com.fenvevo.merchant.helpers.ProgressDialogHelper;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.helpers.TransactionHelper;
import com.fenvevo.merchant.location.LocationManager;
import com.fenvevo.merchant.serverdriven.FlowState;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.StaticScreenEntry;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.ui.Fragments.CashCheckoutFragment;
import com.fenvevo.merchant.ui.Fragments.CheckoutFragment;
import com.fenvevo.merchant.ui.Fragments.ChoosePaymentTypeFragment;
import com.fenvevo.merchant.ui.Fragments.ReadCardFragment;
import com.fenvevo.merchant.ui.Fragments.TxFailedFragment;
import com.fenvevo.merchant.ui.Fragments.TxSuccessFragment;
import com.fenvevo.merchant.ui.Interfaces.CheckoutScreenTitleChangeListener;
import com.fenvevo.merchant.util.BigDecimalUtils;
import com.fenvevo.merchant.util.FeatureUtils;
import com.fenvevo.merchant.util.LocalMoneyFormatUtils;
import com.fenvevo.merchant.util.ToolbarCheckoutUtil;

import icepick.Icepick;

import java.math.BigDecimal;

import javax.inject.Inject;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Server-driven checkout
 */
public class CheckoutAPIDrivenPageActivity extends SumUpBaseActivity implements CheckoutScreenTitleChangeListener {

    /**
     * Intent extra that holds the screens JSON; fillScreenWithData parses it into mFlowState to
     * get the name of the first screen.
     */
    public static final String EXTRA_JSON_DATA = "json_data";
    /**
     * Written as true into the arguments of every static screen opened by openStaticScreen.
     */
    public static final String EXTRA_PART_OF_CHECKOUT = "part_of_checkout";
    /**
     * This name and the one below are used as tracking paths, and
     * determineTransactionStatusForScreens also searches for them as substrings in result JSON.
     */
    private static final String SCREEN_NAME_TX_SUCCESS = "successful_receipt_screen";
    private static final String SCREEN_NAME_TX_FAILURE = "failed_transaction_screen";
    /**
     * Every fragment is shown under this single tag, so the getFragment lookups in the lifecycle,
     * back and result methods always find the screen currently on display.
     */
    static final String FRAGMENT_TAG = "checkout";
    /**
     * Request code for SendSmsActivity; onActivityResult passes results with this code on to the
     * current fragment.
     */
    public static final int REQUEST_SEND_SMS = 4;

    @Inject
    UserModel mUserModel;
    @Inject
    LocationManager mLocationManager;
    @Inject
    EventTracker mTracker;

    /**
     * Not injected: Icepick restores it, and when it is still null after restore, onSafeCreate
     * builds a fresh flow from the intent.
     */
    FlowState mFlowState;
    @Inject
    ReaderLibManager mReaderLibManager;

    private TextView mTotalAmountTv;
    private TextView mTipLabelTv;
    private View mTotalBarView;
    private View mTipBarView;
    /**
     * Set in onPause while a ReadCardFragment is on screen, and cleared in onResume only if the
     * screen has become a TxFailedFragment by then.
     */
    private boolean mWentToBackgroundDuringPayment;

    private Toolbar mToolbar;
    private TextView mTitle;
    private TextView mItemsAmountTv;

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        // Injection has to happen first because the next lines read mUserModel and
        // mReaderLibManager.
        CoreState.Instance().inject(this);

        if (!mUserModel.isLoggedIn()) {
            // The return stops setup here, so a logged-out user never gets a layout or a flow.
            finish();
            return;
        }

        // The device is woken only when all three conditions hold: an affiliate transaction, that
        // device selected, and a reader not ready to transmit.
        if (mUserModel.isAffiliateTransaction() && CoreState.isPinPlusSelected() && !mReaderLibManager.isReadyToTransmit()) {
            mReaderLibManager.cleanAndWakePinPlusDevice();
        }

        OrderModel.Instance().resetServerTransactionDetails();

        // Restore has to come before the null check below, so that a recreated activity keeps its
        // flow instead of reopening the welcome screen.
        Icepick.restoreInstanceState(this, savedInstanceState);

        // The same flag decides which views findViews looks up, so the two must stay in step.
        setContentView(FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0") ? R.layout.activity_checkout : R.layout.activity_checkout_legacy);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Sets the flow controller to the TRIANGLE API, the same API the cash payment directive
        // uses.
        CoreState.Instance().getCheckoutFlowController().setApi(Directive.Api.TRIANGLE);

        // Runs only on a fresh start. The first screen opens with addToBackStack false, unlike
        // screens opened later.
        if (mFlowState == null) {
            mFlowState = new FlowState();
            String welcomeScreen = fillScreenWithData(getIntent().getExtras());
            openScreen(welcomeScreen, false);
        }

        // Views are looked up only after the first screen has opened. This works because
        // openScreen reads none of these fields on either layout: on the flagged layout it returns
        // before setScreenTitle, and on the legacy layout setScreenTitle only calls setTitle.
        findViews();
        updateTotalBar();

        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            // mToolbar is found only on the flagged layout, so the toolbar can be set up only
            // there.
            initToolbar();
        }
    }

    private void initToolbar() {
        setSupportActionBar(mToolbar);
        // getSupportActionBar returns the toolbar just installed; the built-in title is hidden
        // because the layout has its own title view, mTitle.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOrderUpdated(OrderUpdatedEvent event) {
        // Runs on the main thread because it changes views.
        updateTotalBar();
    }


    /**
     * mItemsAmountTv exists only on the flagged layout, so the legacy path sets only the total.
     */
    private void updateTotalBar() {
        mTotalAmountTv.setText(ToolbarCheckoutUtil.getFormattedTotalText());
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            mItemsAmountTv.setText(ToolbarCheckoutUtil.getFormattedOrderItemsText(this));
        }
    }

    private String getFormattedTotalWithTipText() {
        // Produces the total text followed by a space and the "including tip" hint, which holds
        // the tip formatted in the order currency.
        String tipAmount = " " + getString(R.string.sumup_tipping_signature_including_tip_hint, getFormattedTipAmount());
        return ToolbarCheckoutUtil.getFormattedTotalText() + tipAmount;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The lifecycle hooks are forwarded only when the current screen is a CheckoutFragment.
        Fragment checkoutFragment = getFragment(FRAGMENT_TAG);
        if ((checkoutFragment != null) && (checkoutFragment instanceof CheckoutFragment)) {
            ((CheckoutFragment) checkoutFragment).handleActivityOnResume();
        }


        // Registering here and unregistering in onPause keeps the bus handlers from running while
        // the activity is in the background.
        CoreState.getBus().register(this);
        mLocationManager.startLocationScanning();

        // If the user left during card reading and came back to a failed screen, the transaction
        // status is requested again once, and the flag is cleared before that request.
        if (mWentToBackgroundDuringPayment && checkoutFragment != null && checkoutFragment instanceof TxFailedFragment) {
            mWentToBackgroundDuringPayment = false;
            ((TxFailedFragment) checkoutFragment).sendGetTransactionStatusRequestEvent();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Fragment checkoutFragment = getFragment(FRAGMENT_TAG);
        if ((checkoutFragment != null) && (checkoutFragment instanceof CheckoutFragment)) {
            ((CheckoutFragment) checkoutFragment).handleActivityOnPause();
        }
        // if the reader is in pay screen, we need to know if it goes in offline mode from the background
        if (checkoutFragment != null && checkoutFragment instanceof ReadCardFragment) {
            mWentToBackgroundDuringPayment = true;
        }
        // Mirrors the registration in onResume, so every register has a matching unregister.
        CoreState.getBus().unregister(this);
        mLocationManager.endLocationScanning();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes mFlowState into outState through the generated injector.
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getFragment(FRAGMENT_TAG);

        if (fragment != null && fragment instanceof CheckoutFragment) {
            // A CheckoutFragment can consume the back press, in which case the activity does
            // nothing more.
            final boolean handled = ((CheckoutFragment) fragment).handleOnBackPressed();
            if (handled) {
                return;
            }

            // When the fragment does not consume it, an affiliate transaction reports a failed
            // result before the normal back handling runs.
            if (mUserModel.isAffiliateTransaction()) {
                LoadSumUpPaymentsActivity.sendAffiliateResponse(this, SumUpAPI.Response.ResultCode.ERROR_TRANSACTION_FAILED, LoadSumUpPaymentsActivity.TRANSACTION_FAILED_MESSAGE, false);
            }
        }

        super.onBackPressed();
    }

    private void findViews() {
        // This value is overwritten in both branches below, so it only matters as a default.
        mTotalAmountTv = findViewById(R.id.right_label);
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            mToolbar = findViewById(R.id.checkout_toolbar);
            mTitle = findViewById(R.id.checkout_title);
            mTotalAmountTv = findViewById(R.id.checkout_total_amount);
            mItemsAmountTv = findViewById(R.id.checkout_items_amount);
        } else {
            mTotalAmountTv = findViewById(R.id.right_label);
            mTotalBarView = findViewById(R.id.order_total_bar);
            // The tip label is looked up inside the total bar, not in the whole layout.
            mTipLabelTv = mTotalBarView.findViewById(R.id.tip_label);
            mTipBarView = findViewById(R.id.tip_bar);
        }
    }

    /**
     * Returns the name of the first screen that createScreens reports. It returns null when the
     * extra is missing, or when parsing fails, in which case handleErrorCase has already shown the
     * failed screen.
     */
    private String fillScreenWithData(Bundle extras) {
        if (extras != null && extras.containsKey(EXTRA_JSON_DATA)) {
            try {
                return mFlowState.createScreens(extras.getString(EXTRA_JSON_DATA));
            } catch (JsonParsingException e) {
                handleErrorCase("Error parsing json response", e);
            }
        }

        return null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowCheckoutScreen(ShowCheckoutScreenEvent event) {
        final Directive directive = event.getDirective();

        // Pass-through params are added to the order before any navigation, so the screen opened
        // next can already see them.
        if (directive.getPassThroughParams() != null) {
            OrderModel.Instance().addPassThroughParams(directive.getPassThroughParams());
        }

        // Only OPEN_STATIC_SCREEN and OPEN_SCREEN lead to navigation; any other action is only
        // logged.
        switch (directive.getAction()) {
            case OPEN_STATIC_SCREEN: {
                final String screen = directive.getScreenRef();
                final Bundle args = directive.getParamsAsBundle();
                openStaticScreen(screen, args);
                break;
            }
            case OPEN_SCREEN: {
                final String screen = directive.getScreenRef();
                openScreen(screen);
                break;
            }
            default:
                Log.e("Unknown directive action in showCheckoutScreen: " + directive.getAction());
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowSendSmsScreen(ShowSendSmsScreenEvent event) {
        // The screen data comes from the directive's screen reference, and the result comes back
        // through onActivityResult with REQUEST_SEND_SMS.
        startActivityForResult(
                SendSmsActivity.createIntent(
                        this,
                        mFlowState.getScreenData(event.getDirective().getScreenRef()),
                        event.getTransactionCode()
                ),
                REQUEST_SEND_SMS
        );
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowStaticScreen(ShowCheckoutStaticScreenEvent event) {
        openStaticScreen(event.getScreenName(), event.getExtras());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScreensReceived(CheckoutScreensReceivedEvent event) {
        // addScreens adds the received screens to the flow and returns the first one's name, which
        // then opens on the back stack.
        final String firstScreenName = mFlowState.addScreens(event.getResult());
        openScreen(firstScreenName);
    }

    private void openScreen(String screenName) {
        // Every screen opened after the first one is added to the back stack.
        openScreen(screenName, true);
    }

    private void openScreen(String screen, boolean addToBackStack) {
        // A skipped success screen is neither tracked nor shown; the activity closes instead.
        if (canSkipSuccessScreen(screen)) {
            // The success result is reported only when API information is populated; the activity
            // finishes in either case.
            if (mUserModel.APIInformation().isApiInformationPopulated()) {
                LoadSumUpPaymentsActivity.sendAffiliateResponse(this, SumUpAPI.Response.ResultCode.SUCCESSFUL, LoadSumUpPaymentsActivity.TRANSACTION_SUCCESSFUL_MESSAGE, false);
            }
            finish();
            return;
        }

        // FlowState builds the fragment for the screen name; a null fragment sends the flow to the
        // error path instead.
        final Fragment fragment = mFlowState.getScreen(screen);
        if (fragment == null) {
            handleErrorCase("Could not create screen for: " + screen, null);
            return;
        }

        // Tracking happens before the reader check, so the screen is counted even when the user is
        // redirected to log in.
        trackScreen(screen);

        // Trigger re-login if the selected reader is not a SumUp reader
        if (fragment instanceof ReadCardFragment && CoreState.isPaylevenReaderType()) {
            // The redirect finishes this activity, so the ReadCardFragment is never shown.
            redirectToLoginActivity();
        } else {
            showFragment(fragment, addToBackStack);

            // On the flagged layout the title is not set here; it is left to onScreenTitleChange.
            if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
                return;
            }

            // Used only on the legacy layout; a null title leaves the current title unchanged.
            setScreenTitle(mFlowState.getScreenData(screen).getTitle());
        }
    }

    private void redirectToLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * The checks run in order and stop at the first false one, so the transaction and its Boolean
     * result are tested for null before the result is unboxed. The success screen is skipped only
     * when the result is true, the screen data is skippable, and the order asks to skip it.
     */
    private boolean canSkipSuccessScreen(String screen) {
        return OrderModel.Instance().getTransaction() != null
                && OrderModel.Instance().getTransaction().getTxResult() != null
                && OrderModel.Instance().getTransaction().getTxResult()
                && mFlowState.getScreenData(screen).isSkippable()
                && OrderModel.Instance().skipSuccessScreen();
    }

    /**
     * Logs the error, posts a ScreenErrorEvent, and shows a connection-lost failed screen without
     * adding it to the back stack.
     */
    private void handleErrorCase(String message, Exception ex) {
        Log.e(message, ex);
        CoreState.getBus().post(new ScreenErrorEvent());
        showFragment(TxFailedFragment.newInstanceForConnectionLost(), false);
    }

    private void setScreenTitle(String title) {
        if (title != null) {
            setTitle(title);
            if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
                mTitle.setText(title);
            }
        }
    }

    private void openStaticScreen(String screen, Bundle extras) {
        if (extras == null) {
            extras = new Bundle();
        }
        // The flag is written into the Bundle that was passed in, so the caller's extras are
        // changed too.
        extras.putBoolean(EXTRA_PART_OF_CHECKOUT, true);

        final StaticScreenEntry navTarget = FlowState.getStaticScreenForRef(screen);
        // Names that do not resolve to a static entry lead to the error path.
        if (navTarget == null) {
            handleErrorCase("Unknown static screen: " + screen, null);
            return;
        }

        // In SDK mode the payment settings screen is blocked: a toast is shown and the current
        // screen stays.
        if (navTarget.getActivityClass().equals(PaymentSettingsActivity.class) && CoreState.isSDK()) {
            Toast.makeText(this, R.string.sumup_checkout_sdk_no_payment_settings, Toast.LENGTH_LONG).show();
            return;
        }

        trackScreen(screen);

        // Fragment entries are created with the extras as arguments and pushed on the back stack.
        // Activity entries get the extras as intent extras, and this activity then finishes.
        if (navTarget.isFragment()) {
            Fragment fragment = Fragment.instantiate(this, navTarget.getActivityClass().getName(), extras);

            // Connects the cash fragment's charge action to onHandleEnterForCashPayment, which
            // sends the checkout request.
            if (fragment instanceof CashCheckoutFragment) {
                ((CashCheckoutFragment) fragment).setOnChargeListener(new CashCheckoutFragment.OnChargeListener() {
                    @Override
                    public void onChargeClicked() {
                        onHandleEnterForCashPayment();
                    }
                });
            }
            showFragment(fragment, true);
        } else {
            Intent intent = new Intent(this, navTarget.getActivityClass());
            intent.putExtras(extras);
            startActivity(intent);
            finish();
        }
    }

    private void trackScreen(String screenName) {
        // Example: "successful_receipt_screen" is tracked as
        // "/checkout/successful_receipt_screen".
        mTracker.screen(String.format("/checkout/%s", screenName));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCompleteTransactionReceived(CompleteTransactionEvent event) {
        TransactionStatus status = event.getStatus();

        // When screens come with the result, the result JSON is handled straight away as a
        // CheckoutScreensReceivedEvent without going through the bus, and the same JSON is also
        // used to work out an UNKNOWN status.
        if (event.hasScreens()) {
            String firstScreenName = event.getResultJson();
            CheckoutScreensReceivedEvent checkoutEvent = new CheckoutScreensReceivedEvent(firstScreenName);
            onScreensReceived(checkoutEvent);
            status = determineTransactionStatusForScreens(status, firstScreenName);
        } else {
            if (event.isSuccessful()) {
                showReceiptFragment();
                trackScreen(SCREEN_NAME_TX_SUCCESS);
            } else {
                showTransactionFailedFragment(event.getErrorMessage(), event.getStatus(), event.getErrorCode());
                trackScreen(SCREEN_NAME_TX_FAILURE);
            }
        }

        // Timings are recorded only for a known status. Example: an UNKNOWN status whose JSON
        // contains "failed_transaction_screen" becomes FAILED and is recorded.
        if (status != TransactionStatus.UNKNOWN) {
            mTracker.endFullCheckoutTiming(status);
            mTracker.recordCheckoutReaderTiming(status);
        }
    }

    private void showTransactionFailedFragment(String message, TransactionStatus status, int errorCode) {
        // Like the receipt screen below, this one replaces the current screen without going on the
        // back stack.
        showFragment(TxFailedFragment.newInstance(message, status, errorCode), false);
    }

    private void showReceiptFragment() {
        String receiptId = OrderModel.Instance().getTransaction().getTxCode();
        showFragment(TxSuccessFragment.newInstance(receiptId), false);
    }

    @Override
    public void showFragment(Fragment fragment, boolean addToBackStack) {
        // Sends every fragment through the shared tag, so getFragment can find it later.
        showFragment(fragment, FRAGMENT_TAG, addToBackStack);
    }

    /**
     * Only an UNKNOWN status is changed. Success is checked first, so JSON that contains both
     * screen names gives SUCCESSFUL.
     */
    private static TransactionStatus determineTransactionStatusForScreens(TransactionStatus status, String transactionStatusResult) {
        if (status == TransactionStatus.UNKNOWN) {
            if (transactionStatusResult.contains(SCREEN_NAME_TX_SUCCESS)) {
                return TransactionStatus.SUCCESSFUL;
            }
            if (transactionStatusResult.contains(SCREEN_NAME_TX_FAILURE)) {
                return TransactionStatus.FAILED;
            }
        }

        return status;
    }

    /**
     * Valid only on the legacy layout, because mTipBarView exists only there; the flagged layout
     * throws.
     */
    public void updateTipBar(boolean showTip) {
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            throw new IllegalStateException("This should never be called on 2.0");
        }

        // Example: a tip of 0.00 compares equal to zero, so the bar is hidden even when showTip is
        // true.
        boolean shouldShowTipBar = showTip && (BigDecimalUtils.compareTo(getTipAmount(), BigDecimal.ZERO) > 0);
        if (shouldShowTipBar) {
            String text = getString(R.string.sumup_tipping_tip_added, getFormattedTipAmount());
            mTipBarView.setVisibility(View.VISIBLE);
            TextView tipLabel = mTipBarView.findViewById(R.id.tip_label);
            tipLabel.setText(text);

        } else {
            mTipBarView.setVisibility(View.GONE);
        }
    }

    public void updateTipLabel(boolean showTip) {
        // On the flagged layout the total text is replaced only when a tip is shown; otherwise it
        // is left as it is.
        boolean shouldShowTipLabel = showTip && (BigDecimalUtils.compareTo(getTipAmount(), BigDecimal.ZERO) > 0);
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            if (shouldShowTipLabel) {
                mTotalAmountTv.setText(getFormattedTotalWithTipText());
            }
            return;
        }

        // On the legacy layout the separate tip label is switched between visible and gone.
        if (shouldShowTipLabel) {
            mTipLabelTv.setVisibility(View.VISIBLE);

            String tipLabelText = getString(R.string.sumup_tipping_signature_including_tip_hint, getFormattedTipAmount());
            mTipLabelTv.setText(tipLabelText);
        } else {
            mTipLabelTv.setVisibility(View.GONE);
        }
    }

    private String getFormattedTipAmount() {
        String currencyCode = OrderModel.Instance().getCurrency();
        // The tip is formatted in the order's currency.
        return LocalMoneyFormatUtils.formatAmount(getTipAmount(), currencyCode);
    }

    private BigDecimal getTipAmount() {
        // The amounts are recalculated from the order on every call.
        return OrderModel.Instance().calculateAmounts().tipAmount();
    }

    protected void onHandleEnterForCashPayment() {
        final Directive cashPaymentDirective = Directive.createForApiCall(Directive.Api.TRIANGLE, Directive.Method.CHECKOUT);

        // payment type 1: cash
        OrderModel.Instance().setPaymentType(1);
        // Posts a TRIANGLE checkout request. Its handler later posts a CompleteTransactionEvent,
        // which reaches onCompleteTransactionReceived while the activity is registered on the bus.
        CoreState.getBus().post(new SendCheckoutRequestEvent(cashPaymentDirective, new CashCheckoutResponseHandler(), null));
    }

    @Override
    public void onScreenTitleChange(String screenTitle) {
        setScreenTitle(screenTitle);
    }

    @Override
    public void setSummaryViewColor(int color) {
        // mTitle and mItemsAmountTv are found only on the flagged layout.
        mTotalAmountTv.setTextColor(color);
        mTitle.setTextColor(color);
        mItemsAmountTv.setTextColor(color);
    }

    @Override
    public TextView getTitleTextView() {
        return mTitle;
    }

    /**
     * Shows a processing dialog while the cash checkout request runs.
     */
    private class CashCheckoutResponseHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventCheckout> {
        private CashCheckoutResponseHandler() {
            super(ProgressDialogHelper.getProcessingDialog(CheckoutAPIDrivenPageActivity.this));
        }

        @Override
        public void onSuccess(rpcEventCheckout rpc) {
            // The transaction IDs and info are stored before the completion event is posted, so
            // the receipt screen can read the transaction from OrderModel.
            TransactionHelper.storeTransactionIdsForOrder(rpc);
            TransactionHelper.storeTransactionInfo(rpc);
            TransactionStatus status = rpc.getTransactionStatus();
            String message = rpc.getResultString();
            CoreState.getBus().post(new CompleteTransactionEvent(
                    rpc.getCheckoutTransactionId(),
                    status,
                    message));
        }

        @Override
        public void onError(rpcEvent rpc) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment f = getFragment(FRAGMENT_TAG);

        // request code 10: choose payment type among the available readers
        if (requestCode == 10) {
            // The result is used only when the current screen is ChoosePaymentTypeFragment: OK
            // selects the payment option, CANCELED shows a dialog, and any other code throws.
            if (f instanceof ChoosePaymentTypeFragment) {
                ChoosePaymentTypeFragment pf = (ChoosePaymentTypeFragment) f;
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        pf.onPaymentOptionSelected();
                        return;
                    case Activity.RESULT_CANCELED:
                        pf.showCustomDialogAlert();
                        return;
                    default:
                        throw new IllegalStateException("Invalid result code = " + resultCode);
                }
            }
        } else if (requestCode == REQUEST_SEND_SMS) {
            // SMS results go to whatever fragment is currently shown under the shared tag.
            f.onActivityResult(requestCode, resultCode, data);
        }
    }
}

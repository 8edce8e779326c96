/*
 * Runs a mobile payment checkout screen. On first view it posts a checkout request on the event
 * bus and keeps the returned transaction URL and code. It then posts a status request every three
 * seconds on the main thread while resumed, and posts a CompleteTransactionEvent once a reply is
 * no longer pending. Meanwhile the user can send the link by SMS, share it through a chooser or
 * show it as a QR code; an option tapped before the checkout exists is remembered and replayed
 * once the checkout succeeds. Button directives come from the Screen argument, and the transaction
 * fields are saved through Icepick so a recreated fragment keeps the checkout it already has.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hannesdorfmann.fragmentargs.annotation.Arg;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.LogType;
import com.fenvevo.merchant.Models.MobilePaymentOption;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventCancelCheckout;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventCheckout;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetTransactionStatus;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventTransactionInfo;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.events.ClearShoppingBagEvent;
import com.fenvevo.merchant.events.CompleteTransactionEvent;
import com.fenvevo.merchant.events.ConfirmCheckoutRequestEvent;
import com.fenvevo.merchant.events.PythiaLogEvent;
import com.fenvevo.merchant.events.SendCancelCheckoutRequest;
import com.fenvevo.merchant.events.SendCheckoutRequestEvent;
import com.fenvevo.merchant.events.SendGetTransactionStatusRequest;
import com.fenvevo.merchant.events.SendSmsResponseEvent;
import com.fenvevo.merchant.events.ShowSendSmsScreenEvent;
import com.fenvevo.merchant.helpers.ProgressDialogHelper;
import com.fenvevo.merchant.helpers.PythiaHelper;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.helpers.TransactionHelper;
import com.fenvevo.merchant.referral.AppShareReceiver;
import com.fenvevo.merchant.referral.AppSharedEvent;
import com.fenvevo.merchant.serverdriven.model.ButtonData;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Params;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.ui.Activities.CheckoutAPIDrivenPageActivity;
import com.fenvevo.merchant.ui.Adapters.MobilePaymentOptionAdapter;
import com.fenvevo.merchant.util.DrawableUtils;
import com.fenvevo.merchant.util.FeatureUtils;
import com.fenvevo.merchant.util.KeyboardUtils;
import com.fenvevo.merchant.util.OSUtils;

import icepick.Icepick;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MobilePaymentFragment extends CheckoutFragment
    implements MobilePaymentOptionAdapter.Listener, ShowQrCodeDialogFragment.ShowQrCodeDialogListener {

  private static final String TAG_PYTHIA_SMS_LOG = "Mobile payment monitoring";
  /**
   * Sentinel for showStatus: keep the current status text, and only reveal the status container
   * and enable the done button.
   */
  private static final int EMPTY_STRING_RES = -1;

  /**
   * Target request code given to the QR dialog; REQUEST_SHARE below is the PendingIntent request
   * code of the share chooser broadcast.
   */
  private static final int REQUEST_QR_CODE = 5;
  private static final int REQUEST_SHARE = 6;

  /**
   * Milliseconds between status polls, also used as the delay before the first poll after checkout
   * creation.
   */
  private static final int MOBILE_PAYMENT_POLLING_INTERVAL = 3000;
  private static final String TAG_SHOW_QR_CODE_DIALOG = "showQRdialog";

  private ImageView smsStateImage;
  private TextView statusText;
  private LinearLayout statusContainer;
  private LinearLayout buttonContainer;
  private Button doneActionButton;
  private TextView smsHintTextView;
  private RecyclerView smsPaymentOptionRecyclerView;

  @Inject
  UserModel mUserModel;

  @Inject
  EventTracker mTracker;

  private Dialog mLoadingDialog;

  @Arg
  Screen mScreenData;

  /**
   * Last path segment of mTransactionUrl; while empty, an SMS tap has to wait for the checkout.
   */
  String mTransactionCode;

  /**
   * Non-null means a checkout already exists, which makes onCreateView re-enable cancelling
   * instead of creating another checkout.
   */
  String mTransactionUrl;

  /**
   * Numeric status code as text, updated by the checkout, poll and cancel replies and logged in
   * onDestroy; it stays null if no reply arrived.
   */
  String mLastTransactionStatus;

  private ButtonData mCreateCheckoutButtonData;
  private ButtonData mCheckStatusButtonData;
  private ButtonData mCancelButtonData;
  private ButtonData mSendSmsButtonData;

  /**
   * Bound to the main looper, so the polling runnable and its rescheduling run on the UI thread.
   */
  private Handler mHandler = new Handler(Looper.getMainLooper());
  private Runnable mUpdateTransactionStatusRunnable = new UpdateTransactionStatusRunnable();
  private AppShareReceiver mShareChosenAppReceiver = new AppShareReceiver();
  private IntentFilter mShareMobilePaymentIntentFilter =
          new IntentFilter("MOBILE_PAYMENT_SHARE");
  /**
   * Option tapped while the checkout is still pending; showLoadingDialog sets it together with
   * mLoadingDialog, and it is cleared when that dialog is dismissed.
   */
  private MobilePaymentOption mLastMobilePaymentOptionSelected;

  public MobilePaymentFragment() {
      CoreState.Instance().inject(this);
  }

  public static Fragment newInstance(Screen screen) {
    return MobilePaymentFragmentBuilder.newMobilePaymentFragment(screen);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // injectArguments runs after the restore and assigns mScreenData from the fragment arguments,
    // so the arguments win over the restored copy.
    Icepick.restoreInstanceState(this, savedInstanceState);
    MobilePaymentFragmentBuilder.injectArguments(this);

    // These lookups need mScreenData, so they come after injectArguments; the four directives
    // drive checkout creation, polling, cancelling and the SMS screen.
    mCreateCheckoutButtonData = mScreenData.getButton("send_sms_button");
    mCheckStatusButtonData = mScreenData.getButton("check_sms_status_button");
    mCancelButtonData = mScreenData.getButton("cancel_sms_checkout_button");
    mSendSmsButtonData = mScreenData.getButton("send_sms_button_qr_code_payment");
    // Both registrations are undone in onDestroy, not when the view goes away; the receiver sits
    // on the application context.
    CoreState.getBus().register(this);
    getActivity().getApplicationContext()
            .registerReceiver(mShareChosenAppReceiver, mShareMobilePaymentIntentFilter);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
    // The feature flag picks the layout, and the same flag is checked again in setComponents,
    // setupActionBar and the menu code.
    View view = inflater.inflate(FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")
            ? R.layout.fragment_sms_entry : R.layout.fragment_sms_entry_legacy, container, false);
    setComponents(view);
    setupActionBar();
    initRecyclerView();
    // A restored URL means the checkout exists, so only the cancel action is enabled and onResume
    // restarts polling; otherwise a new checkout request is posted.
    if (mTransactionUrl != null) {
      enableCancelAction();
    } else {
      createCheckout();
    }
    // smsStateImage is bound in setComponents under this same condition, so it is non-null here.
    if (!FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0") || CoreState.isSDK()) {
      smsStateImage.setVisibility(View.GONE);
      showMobilePaymentOptions();
    }
    return view;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    Icepick.saveInstanceState(this, outState);
  }

  @Override
  public void onResume() {
    super.onResume();
    KeyboardUtils.hideKeyboard(getActivity());
    if (!TextUtils.isEmpty(mTransactionUrl)) {
      // A zero delay fires the first poll at once, and the runnable then reschedules itself.
      mHandler.postDelayed(mUpdateTransactionStatusRunnable, 0);
    }
  }

  @Override
  public String getTitle() {
    return getString(R.string.sumup_payment_option_mobile_payments);
  }

  private void setComponents(View rootView) {
    if (!FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0") || CoreState.isSDK()) {
      smsStateImage = (ImageView) rootView.findViewById(R.id.sms_state_images);
    }
    buttonContainer = (LinearLayout) rootView.findViewById(R.id.button_container);
    doneActionButton = (Button) rootView.findViewById(R.id.done_action_button);
    smsHintTextView = (TextView) rootView.findViewById(R.id.mobile_payment_hint);
    smsPaymentOptionRecyclerView = (RecyclerView) rootView.findViewById(R.id.mobile_payment_options);
    statusContainer = (LinearLayout) rootView.findViewById(R.id.status_container);
    statusText = (TextView) rootView.findViewById(R.id.status_text);
    // In SDK mode the done button is hidden; elsewhere it clears the bag and finishes the activity
    // through dismiss.
    if (CoreState.isSDK()) {
      doneActionButton.setVisibility(View.GONE);
    } else {
      doneActionButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          dismiss();
        }
      });
    }
    // The options menu stays off until enableCancelAction turns it on after a checkout exists.
    setHasOptionsMenu(false);

  }

  private void setupActionBar() {
    final ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
    // The close icon is set here but stays hidden until enableCancelAction shows the home
    // indicator.
    if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
      supportActionBar.setHomeAsUpIndicator(
              DrawableUtils.getColoredDrawable(getContext(), R.drawable.ic_action_remove, R.attr.colorPrimary));
    }
    supportActionBar.setDisplayHomeAsUpEnabled(false);
  }

  private void enableCancelAction() {
    if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
      ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    // With the flag on, onCreateOptionsMenu inflates nothing, so cancelling there goes through
    // handleOnBackPressed.
    setHasOptionsMenu(true);
  }

  private void initRecyclerView() {
    // SDK mode offers only share and SMS in that order; otherwise every enum value is offered in
    // declaration order.
    final List<MobilePaymentOption> mobilePaymentOptions = Arrays.asList(
            MobilePaymentOption.values());
    final List<MobilePaymentOption> smsPaymentOptions = Arrays.asList(
            MobilePaymentOption.SHARE, MobilePaymentOption.SMS);
    final MobilePaymentOptionAdapter mobilePaymentOptionAdapter =
            new MobilePaymentOptionAdapter(CoreState.isSDK() ? smsPaymentOptions : mobilePaymentOptions, this);
    smsPaymentOptionRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    smsPaymentOptionRecyclerView.setAdapter(mobilePaymentOptionAdapter);
  }

  @Override
  public void onMobilePaymentOptionSelected(MobilePaymentOption mobilePaymentOption) {
    // An empty code or URL means the checkout reply has not arrived, so the option is parked with
    // a loading dialog and notifyCheckoutSuccessfullyCreated replays it. SMS checks the code and
    // the other options check the URL; CheckoutResponseHandler sets both together.
    switch (mobilePaymentOption) {
      case SMS:
        logToPythia("send SMS button tapped");
        if (TextUtils.isEmpty(mTransactionCode)) {
          showLoadingDialog(MobilePaymentOption.SMS);
        } else {
          postShowSendSmsScreenEvent(mSendSmsButtonData.getDirective());
        }
        break;
      case SHARE:
        logToPythia("share button tapped");
        if (TextUtils.isEmpty(mTransactionUrl)) {
          showLoadingDialog(MobilePaymentOption.SHARE);
        } else {
          openShareAction();
        }
        break;
      case QR_CODE:
        logToPythia("show QR code button tapped");
        if (TextUtils.isEmpty(mTransactionUrl)) {
          showLoadingDialog(MobilePaymentOption.QR_CODE);
        } else {
          showQrCodeDialog();
        }
        break;
    }
  }

  private void showQrCodeDialog() {
    // Showing a dialog needs an attached fragment and a live activity.
    if (!isAdded() || getActivity().isFinishing()) {
      return;
    }
    final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
    final DialogFragment newFragment = ShowQrCodeDialogFragment.newInstance(mTransactionUrl);
    // The target fragment is how the dialog reaches onShowQrCodeDialogDismissed.
    newFragment.setTargetFragment(this, REQUEST_QR_CODE );
    newFragment.show(fragmentManager, TAG_SHOW_QR_CODE_DIALOG);
  }

  private void dismissQrCodeDialog() {
    if (getActivity().isFinishing()) {
      return;
    }
    final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
    // Once the state is saved (e.g. while stopped) dismissing would throw; the dialog stays, and
    // the first poll after the return closes it.
    if (fragmentManager.isStateSaved()) {
      return;
    }
    // The dialog is found by the same tag that showQrCodeDialog used; null means it was never
    // shown or is already gone.
    final DialogFragment dialogFragment = (DialogFragment)
            fragmentManager.findFragmentByTag(TAG_SHOW_QR_CODE_DIALOG);
    if (dialogFragment != null) {
      dialogFragment.dismiss();
    }
  }

  @Override
  public void onShowQrCodeDialogDismissed() {
    // Closing the QR dialog reveals the waiting status without changing its text.
    showStatus(EMPTY_STRING_RES);
  }

  private void openShareAction() {
    if (!isAdded()) {
      return;
    }

      // The share intent carries the transaction URL as its payload.
      Intent shareIntent = OSUtils.getActionShareIntent(mTransactionUrl);

    // The chooser reports the picked app back through this broadcast
    PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), REQUEST_SHARE,
            new Intent(mShareMobilePaymentIntentFilter.getAction(0)), PendingIntent.FLAG_UPDATE_CURRENT);
    // Passing the IntentSender makes the chooser fire the MOBILE_PAYMENT_SHARE broadcast, which
    // the receiver registered in onCreate listens for.
    Intent openInChooser = Intent.createChooser(shareIntent,
            getString(R.string.sumup_mobile_payments_share_link_button),
            pendingIntent.getIntentSender());
    startActivity(openInChooser);
  }

  private void createCheckout() {
    // The request carries only a copy of the directive's params, and CheckoutResponseHandler
    // receives the reply.
    Directive directive = mCreateCheckoutButtonData.getDirective();
    Params params = gatherInput(directive);
    CoreState.getBus().post(new SendCheckoutRequestEvent(directive, new CheckoutResponseHandler(),
        params));
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    // With the flag on no menu is inflated, so action_cancel only exists in the legacy layout.
    if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
      return;
    }
    inflater.inflate(R.menu.qr_payment_menu, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.action_cancel) {
      // Cancelling first asks for confirmation in revokeTransaction.
      revokeTransaction();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  private void sendCancelCheckoutRequest(Directive directive) {
    CoreState.getBus().post(new SendCancelCheckoutRequest(directive,
            new CancelCheckoutResponseHandler()));
    // The order details are reset as soon as the request is posted, without waiting for the reply.
    OrderModel.Instance().resetTransactionDetails();
  }

  private void postShowSendSmsScreenEvent(Directive directive) {
    CoreState.getBus().post(new ShowSendSmsScreenEvent(directive, mTransactionCode));
  }

  private Params gatherInput(Directive directive) {
    // Only the directive's own params are copied, so no user input is added.
    final Params params = new Params();
    params.put(directive.getParams());
    return params;
  }

  private void trackEvent(String event) {
    mTracker.checkoutEvent("mobile_payment_" + event);
  }

  private void handleAsError() {
    // showStatus enables the button again.
    doneActionButton.setEnabled(false);
  }

  private void notifyCheckoutSuccessfullyCreated() {
    // Null means nothing is waiting. Otherwise the parked option is replayed, and the dialog from
    // showLoadingDialog is dismissed, after the URL and code are already set.
    if (mLastMobilePaymentOptionSelected != null) {
      switch (mLastMobilePaymentOptionSelected) {
        case SMS:
          postShowSendSmsScreenEvent(mSendSmsButtonData.getDirective());
          break;
        case SHARE:
          openShareAction();
          break;
        case QR_CODE:
          showQrCodeDialog();
          break;
      }
      mLoadingDialog.dismiss();
      mLastMobilePaymentOptionSelected = null;
    }
  }

  private void showLoadingDialog(MobilePaymentOption mobilePaymentOption) {
    // The dialog is kept so that notifyCheckoutSuccessfullyCreated or the checkout error path can
    // dismiss it.
    mLoadingDialog = ProgressDialogHelper.getDialog(getActivity(),
            R.string.sumup_mobile_payments_fetching_link);
    mLastMobilePaymentOptionSelected = mobilePaymentOption;
  }

  private void showMobilePaymentOptions() {
    buttonContainer.setVisibility(View.VISIBLE);
    smsHintTextView.setVisibility(View.VISIBLE);
    smsPaymentOptionRecyclerView.setVisibility(View.VISIBLE);
  }

  private void showStatus(int stringResId) {
    // For example, an SMS-sent resource id gives the waiting text, a newline, then the sent text;
    // EMPTY_STRING_RES leaves the text as it was.
    if (stringResId != EMPTY_STRING_RES) {
      statusText.setText(String.format("%s\n%s", getString(R.string.sumup_mobile_payments_waiting),
              getString(stringResId)));
    }
    statusContainer.setVisibility(View.VISIBLE);
    doneActionButton.setEnabled(true);
  }

  private void handleTransactionStatus(rpcEvent event) {
    rpcEventGetTransactionStatus rpcEventGetTransactionStatus = (rpcEventGetTransactionStatus) event;
    // An error reply counts as CUSTOMER_ENTRY_PENDING, so it never posts a completion.
    TransactionStatus transactionStatus = event.isError()
            ? TransactionStatus.CUSTOMER_ENTRY_PENDING : rpcEventGetTransactionStatus.getTransactionStatus();

    // A final status stores the transaction info, closes the QR dialog and posts the completion
    // with the reply's result string; the poll timer is not stopped here.
    if (!TransactionStatus.isTransactionPending(transactionStatus)) {
      TransactionHelper.storeTransactionInfo((rpcEventTransactionInfo) event);
      dismissQrCodeDialog();
      final String transactionValue = event.getResultString();
      final CompleteTransactionEvent completeTransactionEvent = new CompleteTransactionEvent(
              rpcEventGetTransactionStatus.getCheckoutTransactionId(), transactionStatus, transactionValue);
      CoreState.getBus().post(completeTransactionEvent);
    }
    // The status is recorded for every poll, pending or not.
    mLastTransactionStatus = String.valueOf(transactionStatus.getCode());
  }

  @Override
  public boolean handleOnBackPressed() {
    // With the flag on, back asks to cancel the checkout; the legacy path clears the bag and
    // finishes without a cancel request. Returning true consumes the press in both cases.
    if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
      revokeTransaction();
    } else {
      dismiss();
    }
    return true;
  }
    
  private class CheckoutResponseHandler extends RpcEventProgressHelper.ResponseProgressHandler {
    @Override
    public void onSuccess(rpcEvent event) {
      // A reply that arrives after the fragment is detached is dropped, and nothing is stored.
      if (!isAdded()) {
        return;
      }
      rpcEventCheckout rpcEventCheckout = (rpcEventCheckout) event;

      TransactionHelper.storeTransactionIdsForOrder(rpcEventCheckout);
      final int checkoutTransactionId = rpcEventCheckout.getCheckoutTransactionIdAsInt();
      final TransactionStatus transactionState = rpcEventCheckout.getTransactionStatus();
      // A confirm request goes out for every created checkout; a checkout that is already final
      // also gets an immediate completion.
      CoreState.getBus().post(new ConfirmCheckoutRequestEvent(checkoutTransactionId, transactionState,
              new ConfirmCheckoutResponseHandler()));
      if (!TransactionStatus.isTransactionPending(rpcEventCheckout.getTransactionStatus())) {
        final CompleteTransactionEvent completeTransactionEvent = new CompleteTransactionEvent(
                rpcEventCheckout.getCheckoutTransactionId(), transactionState);
        CoreState.getBus().post(completeTransactionEvent);
      }
      mTransactionUrl = rpcEventCheckout.getTransaction().getUrl();
      // The code is the text after the last slash, so "a/b/XYZ" gives "XYZ"; a URL without a slash
      // gives lastIndexOf -1 and the whole URL.
      mTransactionCode = mTransactionUrl.substring(mTransactionUrl.lastIndexOf("/") + 1);
      // This must come after the URL and code are set, because the replayed option reads them.
      notifyCheckoutSuccessfullyCreated();
      mLastTransactionStatus = String.valueOf(transactionState.getCode());
      logMobileCheckoutCreationToPythia(transactionState.equals(
              TransactionStatus.CUSTOMER_ENTRY_PENDING));
      enableCancelAction();
      // The first poll runs 3000 ms after creation, and after that the runnable keeps itself
      // going.
      mHandler.postDelayed(mUpdateTransactionStatusRunnable, MOBILE_PAYMENT_POLLING_INTERVAL);
    }

    @Override
    public void onError(rpcEvent event) {
      // On failure the done button is disabled, and any parked option is dropped along with its
      // loading dialog.
      handleAsError();
      // An option tapped while waiting for the checkout cannot be completed any more.
      if (mLastMobilePaymentOptionSelected != null) {
        mLoadingDialog.dismiss();
        mLastMobilePaymentOptionSelected = null;
      }
      logMobileCheckoutCreationToPythia(Boolean.FALSE);
    }

  }

  // Polls the transaction status and reschedules itself
  private class UpdateTransactionStatusRunnable implements Runnable {
    @Override
    public void run() {
      // Each run posts one request and schedules the next regardless of status; only onPause
      // removes the callback.
      CoreState.getBus().post(new SendGetTransactionStatusRequest(
              mCheckStatusButtonData.getDirective(), new UpdateTransactionStatusResponseHandler()));
      mHandler.postDelayed(this, MOBILE_PAYMENT_POLLING_INTERVAL);
    }

  }

  private class ConfirmCheckoutResponseHandler extends RpcEventProgressHelper.ResponseProgressHandler {
    /**
     * Confirm success needs no action; a failure disables the done button.
     */
    @Override
    public void onSuccess(rpcEvent event) {

    }

    @Override
    public void onError(rpcEvent event) {
      handleAsError();
    }
  }

  private class CancelCheckoutResponseHandler extends RpcEventProgressHelper.ResponseProgressHandler {

    private CancelCheckoutResponseHandler() {
      // The processing dialog is taken from the current activity, so this handler must be built
      // while the fragment is attached.
      super(ProgressDialogHelper.getProcessingDialog(getActivity()));
    }

    @Override
    public void onSuccess(rpcEvent event) {
      rpcEventCancelCheckout rpcEventCancelCheckout = (rpcEventCancelCheckout) event;
      TransactionHelper.storeTransactionIdsForOrder(rpcEventCancelCheckout);
      TransactionHelper.storeTransactionInfo(rpcEventCancelCheckout);
      // The stored status comes from the reply, but the completion always reports
      // CANCELLED_IN_APP.
      mLastTransactionStatus = String.valueOf(
              rpcEventCancelCheckout.getTransactionStatus().getCode());
      final CompleteTransactionEvent completeTransactionEvent = new CompleteTransactionEvent(
              rpcEventCancelCheckout.getCheckoutTransactionId(),
              TransactionStatus.CANCELLED_IN_APP, event.getResultString());
      CoreState.getBus().post(completeTransactionEvent);
    }

    @Override
    public void onError(rpcEvent event) {
      handleAsError();
    }

  }

  private class UpdateTransactionStatusResponseHandler extends RpcEventProgressHelper.ResponseProgressHandler {
    @Override
    public void onSuccess(rpcEvent event) {
      handleTransactionStatus(event);
    }

    @Override
    public void onError(rpcEvent event) {
      // Just ignore
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only an OK result with data from the SMS screen counts as sent.
    if (requestCode == CheckoutAPIDrivenPageActivity.REQUEST_SEND_SMS
            && resultCode == AppCompatActivity.RESULT_OK
            && data != null) {
      handleSendSmsResult();
    }
  }

  private void handleSendSmsResult() {
    logToPythia("SMS sent");
    showStatus(R.string.sumup_mobile_payments_sms_sent);
  }

  private void revokeTransaction() {
    KeyboardUtils.hideKeyboard(getActivity());
    showConfirmCancelPayment(new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Only the positive choice sends the cancel; the second listener is null.
        sendCancelCheckoutRequest(mCancelButtonData.getDirective());

      }
    }, null);
  }

  private void dismiss() {
    // The bag and the order pad are cleared before the activity finishes.
    CoreState.getBus().post(new ClearShoppingBagEvent());
    OrderModel.Instance().clearOrderPad();
    getActivity().finish();
  }


  @Override
  public void onDestroy() {
    super.onDestroy();
    // If no reply ever arrived, the log reads "final transaction status: null".
    logTransactionStatusToPythia();
    CoreState.getBus().unregister(this);
    getActivity().getApplicationContext().unregisterReceiver(mShareChosenAppReceiver);
    dismissQrCodeDialog();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Polling stops while paused, and onResume restarts it when a URL exists.
    mHandler.removeCallbacks(mUpdateTransactionStatusRunnable);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void handleMobilePaymentShareTransactionLink(AppSharedEvent appSharedEvent) {
    // A completed share reveals the waiting status with its text unchanged.
    showStatus(EMPTY_STRING_RES);

  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void handleSendSmsResponse(SendSmsResponseEvent sendSmsResponse) {
    handleSendSmsResult();
  }

  private void logToPythia(String message) {
    CoreState.getBus()
            .post(new PythiaLogEvent(LogType.INFO, TAG_PYTHIA_SMS_LOG, getPythiaTags(message)));
  }

  private void logMobileCheckoutCreationToPythia(Boolean success) {
    // The flag selects INFO or WARN, the "success" or "failure" message and the metric value.
    CoreState.getBus().post(new PythiaLogEvent(success.booleanValue() ? LogType.INFO : LogType.WARN,
            TAG_PYTHIA_SMS_LOG, getPythiaTags("mobile checkout creation " + (
            success.booleanValue() ? "success" : "failure")), PythiaHelper.createMobileCheckoutCreationMetric(success.booleanValue())));
  }

  private void logTransactionStatusToPythia() {
    CoreState.getBus().post(new PythiaLogEvent(LogType.INFO, TAG_PYTHIA_SMS_LOG,
            getPythiaTags("final transaction status: " + mLastTransactionStatus),
            PythiaHelper.createMobilePaymentStatusMetric(mLastTransactionStatus)));
  }

  private Map<String, String> getPythiaTags(String message) {
    Map<String, String> tags = new HashMap<>();
    tags.put("merchant_code", CoreState.Instance().get(UserModel.class).getMerchantCode());
    // This tag is null until the checkout reply sets the code.
    tags.put("transaction_code", mTransactionCode);
    tags.put("mobile_payment_event", message);
    return tags;

  }
    
}

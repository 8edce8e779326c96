/*
 * Runs the checkout screens other than the reader-less cash path against the local server held in
 * mServer, from the host app's checkout call to the result the host gets back. openCheckout logs
 * the merchant in through a details RPC, starts the checkout from a plain host activity, and
 * builds the loader activity and then the checkout activity from the intents each one started. It
 * keeps the checkout controller in mCheckout, which every helper reads, so openCheckout must run
 * first. tap and findByText work on visible text. await moves the main looper clock 500 ms per
 * check so delayed polls come due, and awaitResult waits for the checkout to finish and returns
 * its result intent.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.datecs.audioreader.AudioJackReader;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.MobilePaymentOption;
import com.fenvevo.merchant.Models.TransactionInfo;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.Network.rpcActions.rpcActionGetDetails;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetDetails;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.SdkTestCase;
import com.fenvevo.merchant.api.LoadSumUpPaymentsActivity;
import com.fenvevo.merchant.api.SumUpAPI;
import com.fenvevo.merchant.api.SumUpPayment;
import com.fenvevo.merchant.events.SendGetTransactionStatusRequest;
import com.fenvevo.merchant.events.SendMerchantTutorialUpdateEvent;
import com.fenvevo.merchant.serverdriven.model.ButtonData;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.ui.Activities.CheckoutAPIDrivenPageActivity;
import com.fenvevo.merchant.ui.Activities.SendSmsActivity;
import com.fenvevo.merchant.ui.Adapters.PaymentTypeAdapter;
import com.fenvevo.merchant.util.FeatureUtils;
import com.fenvevo.stub.server.MerchantAccount;
import com.fenvevo.stub.server.Payments;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The checkout screens other than cash, each driven from SumUpAPI.checkout to the caller's result.
 */
public class CheckoutScreensTest extends SdkTestCase {

    /**
     * Set by openCheckout and read by tap, awaitResult and the tests, so it is only usable once a
     * checkout has been opened.
     */
    private ActivityController<CheckoutAPIDrivenPageActivity> mCheckout;

    @Test
    public void mobilePaymentIsPaidAfterAStatusPoll() throws Exception {
        startCheckout("10.00", "Mobile payment");
        Payments.Transaction tx = waitForTransaction();
        // Waits until the server has recorded a confirmed status for the transaction before any
        // option on the screen is used.
        await("checkout confirmed", () -> tx.confirmedStatus != null);
        tap(mCheckout.get().getString(R.string.sumup_mobile_payments_share_link_button));
        // The share tap starts a chooser, and the intent it offers to apps travels inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(mCheckout.get()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the payment link, built as the API URL plus "pay/" plus the
        // transaction code.
        assertEquals(mServer.getApiUrl() + "pay/" + tx.code, share.getStringExtra(Intent.EXTRA_TEXT));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("MOBILE_PAYMENT_SHARE")); // an app was picked
        // Runs the broadcast's delivery so that the status view it brings up is shown before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mCheckout.get().findViewById(R.id.status_container).isShown());

        // Paying through the link changes only the server's state; the checkout learns of it from
        // a status poll, which awaitResult lets come due by moving the clock.
        post(mServer.getApiUrl() + "pay/" + tx.code, "");

        Intent result = awaitResult();
        assertEquals(SumUpAPI.Response.ResultCode.SUCCESSFUL, result.getIntExtra(SumUpAPI.Response.RESULT_CODE, 0));
        assertEquals(tx.code, result.getStringExtra(SumUpAPI.Response.TX_CODE));
    }

    @Test
    public void mobilePaymentCancelledBehindItsConfirmationFails() {
        startCheckout("10.00", "Mobile payment");
        Payments.Transaction tx = waitForTransaction();
        await("checkout confirmed", () -> tx.confirmedStatus != null);
        // Cancelling from the menu only asks first, so the transaction must still be pending until
        // the dialog is confirmed.
        shadowOf(mCheckout.get()).clickMenuItem(R.id.action_cancel);
        assertEquals(Payments.STATUS_CUSTOMER_ENTRY_PENDING, tx.status);
        confirmDialog();
        // The failure screen counts as reached once a shown view with text starting "OK" exists.
        await("failure screen", () -> findByText(mCheckout.get().getWindow().getDecorView(), "OK") != null);
        tap("OK");

        // Confirming the cancel must have cancelled the transaction on the server and failed the
        // checkout for the host.
        assertEquals(Payments.STATUS_CUSTOMER_ENTRY_CANCELLED, tx.status);
        assertEquals(SumUpAPI.Response.ResultCode.ERROR_TRANSACTION_FAILED,
                awaitResult().getIntExtra(SumUpAPI.Response.RESULT_CODE, 0));
    }

    @Test
    public void mobilePaymentPaidInTheBackgroundWithItsQrCodeShowingIsReported() throws Exception {
        startCheckout("10.00", "Mobile payment");
        Payments.Transaction tx = waitForTransaction();
        await("checkout confirmed", () -> tx.confirmedStatus != null);
        ((MobilePaymentFragment) mCheckout.get().getSupportFragmentManager().findFragmentByTag("checkout"))
                .onMobilePaymentOptionSelected(MobilePaymentOption.QR_CODE);
        // The QR code option is chosen directly on the fragment tagged "checkout", and the link is
        // paid while it shows.
        post(mServer.getApiUrl() + "pay/" + tx.code, "");
        // Runs main looper tasks one at a time until the first status poll request goes out on the
        // bus, so the poll is under way but its answer is not yet handled.
        StatusPolls polls = new StatusPolls();
        CoreState.getBus().register(polls);
        while (polls.mCount == 0) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }

        mCheckout.pause().stop(); // before the poll's answer is handled
        // Gives the poll's answer real time to come back while the activity is stopped.
        Thread.sleep(500);
        // Handles the answer while the activity is still stopped.
        shadowOf(Looper.getMainLooper()).idle();
        mCheckout.restart().resume();
        // Once the activity is resumed, the payment made while it was in the background must still
        // reach the host as a success.
        assertEquals(SumUpAPI.Response.ResultCode.SUCCESSFUL, awaitResult().getIntExtra(SumUpAPI.Response.RESULT_CODE, 0));
    }

    @Test
    public void optionTappedWhileTheCheckoutFailsLeavesNoLoadingDialog() throws Exception {
        openCheckout("10.00");
        // The server is stopped and a plain socket is bound on its port on loopback, with a
        // backlog of 50 and never accepting. The checkout request therefore connects but gets no
        // answer until the socket is closed.
        int port = mServer.getApiPort();
        mServer.stop();
        try (ServerSocket silent = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            tap("Mobile payment"); // the checkout request waits on the silent server
            tap(mCheckout.get().getString(R.string.sumup_mobile_payments_share_link_button));
            // While the request hangs, the second tap must leave a loading dialog showing.
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        } // closing the socket refuses the request
        // Once the refused request fails the checkout, no dialog may still be showing.
        await("checkout failed", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void paymentLinkIsSentBySmsToAValidNumberOnly() {
        startCheckout("10.00", "Mobile payment");
        Payments.Transaction tx = waitForTransaction();
        await("checkout confirmed", () -> tx.confirmedStatus != null);
        // The SMS button starts SendSmsActivity for a result; its intent is reused below to build
        // that activity and to return its result.
        tap(mCheckout.get().getString(R.string.sumup_mobile_payments_sms_btn));
        Intent smsIntent = shadowOf(mCheckout.get()).getNextStartedActivityForResult().intent;
        ResolveInfo contactsApp = new ResolveInfo(); // the phone's contacts app, which answers picks
        contactsApp.activityInfo = new ActivityInfo();
        contactsApp.activityInfo.packageName = "contacts";
        contactsApp.activityInfo.name = "Pick";
        // Registers the activity above for the pick intent so that the contact-pick button has an
        // app to send it to.
        shadowOf(mCheckout.get().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI), contactsApp);
        // Registers Contacts under the contacts authority, so queries on the picked URI are
        // answered with its one row.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        Activity sms = Robolectric.buildActivity(SendSmsActivity.class, smsIntent).setup().get();
        EditText phone = sms.findViewById(R.id.phone_number_field);
        View send = sms.findViewById(R.id.sms_action_button);

        assertTrue(sms.findViewById(R.id.pick_phone_contact).isEnabled());
        sms.findViewById(R.id.pick_phone_contact).performClick();
        // Returns a picked phone URI as the pick's result; the screen queries it and fills the
        // field from the cursor.
        shadowOf(sms).receiveResult(shadowOf(sms).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "1")));
        assertEquals("0151 11111111", phone.getText().toString());
        // The screen must close the cursor once it has read the number.
        assertTrue(Contacts.sCursor.isClosed());

        // "0301234" is refused: the dialog quotes the number and no SMS reaches the server.
        phone.setText("0301234");
        send.performClick();
        TextView question = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(question.getText().toString().contains("0301234"));
        assertTrue(mServer.getPayments().getSmsMessages().isEmpty());

        ShadowDialog.getLatestDialog().dismiss();
        // This number is accepted. The assertion below expects it sent as "004915123456789": with
        // the spaces gone "015123456789" drops its leading 0 and gains the 0049 prefix.
        phone.setText("0151 23456789");
        send.performClick();
        await("SMS sent", sms::isFinishing);
        JsonObject sent = mServer.getPayments().getSmsMessages().get(0);
        assertEquals("004915123456789", sent.get("phone_number").getAsString());
        assertEquals(tx.code, sent.get("transaction_code").getAsString());
        // The two activities are built separately here, so the SMS screen's result is handed to
        // the checkout by hand.
        shadowOf(mCheckout.get()).receiveResult(smsIntent, shadowOf(sms).getResultCode(), shadowOf(sms).getResultIntent());
        TextView status = mCheckout.get().findViewById(R.id.status_text);
        assertTrue(status.getText().toString().endsWith(mCheckout.get().getString(R.string.sumup_mobile_payments_sms_sent)));
    }

    @Test
    public void manualCardIsPaidOnceTheFormTakesIt() {
        startCheckout("12.00", "Enter card details");
        Activity checkout = mCheckout.get();
        EditText number = checkout.findViewById(R.id.manual_entry_card_number);
        // This number differs from the accepted one further down only in its last digit, and it
        // must be rejected.
        number.setText("4111 1111 1111 1112");
        ((EditText) checkout.findViewById(R.id.manual_entry_expiry_month)).setText("12");
        ((EditText) checkout.findViewById(R.id.manual_entry_expiry_year)).setText("20"); // past
        ((EditText) checkout.findViewById(R.id.manual_entry_cvv)).setText("123");
        tap("Pay");
        assertEquals("Invalid card number", number.getError().toString());
        // A rejected form must send nothing to the server.
        assertTrue(mServer.getPayments().getTransactions().isEmpty());

        number.setText("4111 1111 1111 1111");
        tap("Pay");
        EditText year = checkout.findViewById(R.id.manual_entry_expiry_year);
        // Year "20" is in the past, so the expiry year field carries the expired-card error and
        // still no transaction exists.
        assertEquals(checkout.getString(R.string.sumup_manual_entry_card_expired), year.getError().toString());
        assertTrue(mServer.getPayments().getTransactions().isEmpty());
        // With a future year the form is accepted and the payment goes through.
        year.setText("39");
        tap("Pay");

        assertEquals(SumUpAPI.Response.ResultCode.SUCCESSFUL, awaitResult().getIntExtra(SumUpAPI.Response.RESULT_CODE, 0));
        Payments.Transaction tx = waitForTransaction();
        // The server records the payment as manual entry with the last four digits of the typed
        // number.
        assertEquals("manual_entry", tx.entryMode);
        assertEquals("1111", tx.cardLast4Digits);
        assertEquals(Payments.STATUS_SUCCESSFUL, tx.status);
    }

    @Test
    public void chosenTipIsPaidWithTheSignedCardPayment() throws Exception {
        // Turns tipping on for the merchant by posting an updateDetails JSON-RPC call with a fresh
        // access token to the server's API URL.
        post(mServer.getApiUrl(), "{\"id\":1,\"method\":\"updateDetails\",\"params\":{\"accesstoken\":\""
                + mServer.getMerchant().issueAccessToken() + "\",\"settings\":{\"tipping\":\"on\"}}}");
        plugInReader();
        startCheckout("20.00", "Chip & Signature reader");
        // Picks the 10 % tip on the screen that appears before the reader.
        tap("10 %");
        Activity checkout = mCheckout.get();
        readCardAndSign(checkout);
        // Confirms the signature through the confirm text inside the options menu's action view.
        shadowOf(checkout).getOptionsMenu().findItem(R.id.confirm_payment).getActionView()
                .findViewById(R.id.confirm_text).performClick();

        assertEquals(SumUpAPI.Response.ResultCode.SUCCESSFUL, awaitResult().getIntExtra(SumUpAPI.Response.RESULT_CODE, 0));
        Payments.Transaction tx = waitForTransaction();
        // compareTo is used so the scale of the stored amounts does not matter. 10 % of 20.00 is a
        // 2.00 tip, which makes a 22.00 total.
        assertEquals(0, new BigDecimal("2.00").compareTo(tx.tipAmount));
        assertEquals(0, new BigDecimal("22.00").compareTo(tx.amount));
        // The first stroke holds the three touch points sent by readCardAndSign.
        assertEquals("[[10,10],[60,40],[90,20]]", tx.signature.getAsJsonArray("strokes").get(0).toString());
        assertEquals("1111", tx.cardLast4Digits);
    }

    @Test
    public void chosenInstallmentsAreSignedForAndReachTheHost() throws Exception {
        // Installments are turned on through the merchant's settings on the server, not through an
        // RPC.
        mServer.getMerchant().updateSettings(JsonParser.parseString("{\"installments\":\"on\"}").getAsJsonObject());
        plugInReader();
        startCheckout("30.00", "Chip & Signature reader");
        tap("3 installments");
        Activity checkout = mCheckout.get();
        readCardAndSign(checkout);
        // The signature screen states the chosen count of 3 installments.
        assertEquals(checkout.getString(R.string.sumup_signature_in_parcelados, 3),
                ((TextView) checkout.findViewById(R.id.signature_parcelados)).getText().toString());
        shadowOf(checkout).getOptionsMenu().findItem(R.id.confirm_payment).getActionView()
                .findViewById(R.id.confirm_text).performClick();

        Intent result = awaitResult();
        assertEquals(SumUpAPI.Response.ResultCode.SUCCESSFUL, result.getIntExtra(SumUpAPI.Response.RESULT_CODE, 0));
        // The count of 3 reaches the host in the TX_INFO parcelable and the server's transaction.
        assertEquals(Integer.valueOf(3), ((TransactionInfo) result.getParcelableExtra(SumUpAPI.Response.TX_INFO)).getInstallments());
        assertEquals(Integer.valueOf(3), waitForTransaction().installments);
    }

    @Test
    public void readerTutorialSwitchIsStoredAndContinueLeadsToTheCard() throws Exception {
        mServer.getMerchant().updateSettings(JsonParser.parseString("{\"tutorial\":\"on\"}").getAsJsonObject());
        plugInReader();
        startCheckout("10.00", "Chip & Signature reader");
        Activity checkout = mCheckout.get();
        // With the tutorial on, the reader step first loads the API URL plus "tutorial/reader"
        // into the web view.
        assertEquals(mServer.getApiUrl() + "tutorial/reader", shadowOf((WebView) checkout.findViewById(R.id.webview)).getLastLoadedUrl());

        // Counts the tutorial updates sent on the bus from here on.
        TutorialUpdates updates = new TutorialUpdates();
        CoreState.getBus().register(updates);
        checkout.findViewById(R.id.switch_control).performClick();
        // Switching turns the merchant's tutorial feature off on the server.
        await("switch stored", () -> !mServer.getMerchant().isFeatureOn("tutorial"));
        mCheckout.recreate(); // the switch stays on, and is not sent again
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one update was sent across the switch and the recreation.
        assertEquals(1, updates.mCount);
        tap("Continue");
        // Continue must leave the tutorial and show the read-card button.
        await("reader", () -> mCheckout.get().findViewById(R.id.read_card_button) != null
                && mCheckout.get().findViewById(R.id.read_card_button).isShown());
    }

    @Test
    public void recycledPaymentButtonShowsItsOwnState() throws Exception {
        // Turns on the feature flag under which the adapter is built.
        FeatureUtils.setFeature("sumup_feature_sumup_2_0", true);
        // Two buttons, the first disabled and the second enabled.
        List<ButtonData> buttons = JsonHelperFactory.getParser().parseModelList(
                "[{\"name\":\"Off\",\"disabled\":true},{\"name\":\"On\"}]", ButtonData[].class);
        PaymentTypeAdapter adapter = new PaymentTypeAdapter(buttons, null, null);
        PaymentTypeAdapter.ViewHolder holder = adapter.onCreateViewHolder(
                new FrameLayout(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)), 0);
        // The disabled button and then the enabled one are bound to the same holder, as when a
        // view is recycled.
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        // The holder must show the enabled state and full opacity, with nothing left over from the
        // disabled button.
        assertTrue(holder.itemView.isEnabled());
        assertEquals(1f, holder.itemView.findViewById(R.id.payment_type_layout).getAlpha(), 0f);
    }

    /** Counts the transaction status polls. */
    public static class StatusPolls {
        /**
         * Read by the test's loop to tell when the first poll has gone out.
         */
        int mCount;

        @Subscribe
        public void onPoll(SendGetTransactionStatusRequest event) {
            mCount++;
        }
    }

    /** Counts the tutorial switch updates sent to the server. */
    public static class TutorialUpdates {
        /**
         * Read after the recreation to check that the switch was sent once.
         */
        int mCount;

        @Subscribe
        public void onUpdate(SendMerchantTutorialUpdateEvent event) {
            mCount++;
        }
    }

    /** The phone's contacts: one contact's phone number. */
    public static class Contacts extends ContentProvider {
        /**
         * Static so the test can check the cursor the screen was given; each query replaces it, so
         * it holds only the latest one.
         */
        static MatrixCursor sCursor;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // One column, the phone number, and one row, whatever the URI or selection.
            sCursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            sCursor.addRow(new Object[]{"0151 11111111"});
            return sCursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @After
    public void unplugReader() {
        // Undoes plugInReader so that no attached reader carries over into the next test.
        AudioJackReader.getInstance().detach();
    }

    // ------ driver --------------------------------------------------------------------------

    /**
     * Logs in, starts the checkout from a host activity as an app does, follows it to the checkout
     * screens and picks the payment option showing the text.
     */
    private void startCheckout(String total, String option) {
        // The option is matched by the start of its visible text on the first checkout screen.
        openCheckout(total);
        tap(option);
    }

    /** Logs in and starts the checkout up to its first screen. */
    private void openCheckout(String total) {
        Application app = RuntimeEnvironment.getApplication();
        // Grants audio and location permissions and turns location on before the checkout starts.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        UserModel user = CoreState.Instance().get(UserModel.class);
        String token = mServer.getMerchant().issueAccessToken();
        AtomicReference<rpcEventGetDetails> details = new AtomicReference<>();
        // Fetches the merchant's details with a fresh token; the handler keeps the answer and
        // waitFor blocks until it has come.
        rpcManager.Instance().postAction(new rpcActionGetDetails(token),
                (RpcEventProgressHelper.RpcEventHandler<rpcEvent>) e -> details.set((rpcEventGetDetails) e));
        waitFor("details", () -> details.get() != null);
        // Fills the user model with the token, details and affiliate key, as for a logged-in
        // merchant.
        user.setAccessToken(token);
        user.setUserDetails(details.get().getUserDetails());
        user.setAffiliateKey(MerchantAccount.AFFILIATE_KEY);

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Builds the payment with skipSuccessScreen, so the payment path is expected to end
        // without a receipt screen; request code 1.
        SumUpAPI.checkout(host, SumUpPayment.builder(new BigDecimal(total), SumUpPayment.Currency.EUR).skipSuccessScreen().build(), 1);
        // Activities are not started for real here, so the loader is built from the intent the
        // host started. Setting the host as caller lets the result be traced back to it.
        ActivityController<LoadSumUpPaymentsActivity> load = Robolectric.buildActivity(LoadSumUpPaymentsActivity.class,
                shadowOf(host).getNextStartedActivityForResult().intent);
        shadowOf(load.get()).setCallingActivity(host.getComponentName());
        load.setup();
        // Waits until the loader has started the checkout screens, then builds them from that
        // intent in the same way.
        waitFor("checkout screens", () -> shadowOf(load.get()).peekNextStartedActivity() != null);
        mCheckout = Robolectric.buildActivity(CheckoutAPIDrivenPageActivity.class, shadowOf(load.get()).getNextStartedActivity());
        shadowOf(mCheckout.get()).setCallingActivity(host.getComponentName());
        mCheckout.setup();
    }

    private static void plugInReader() {
        // Attaches the reader that later tests read cards from.
        AudioJackReader.getInstance().attach("Chip & Signature", "1.0", false, "DC000001", 90);
        // A sticky headset broadcast with a microphone, so receivers registered later still see
        // the plug.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG)
                .putExtra("state", 1).putExtra("microphone", 1));
    }

    /** Inserts a card once the reader screen asks for it, and signs on the signature screen. */
    private static void readCardAndSign(Activity checkout) {
        // The reader screen counts as ready once the read-card button exists and is shown.
        await("reader", () -> checkout.findViewById(R.id.read_card_button) != null
                && checkout.findViewById(R.id.read_card_button).isShown());
        // The card is presented before the tap so that the reader has it when the read starts.
        AudioJackReader.getInstance().presentCard("4111111111111111", "JANE DOE", 12, 39, new byte[]{0x02, 0x41});
        checkout.findViewById(R.id.read_card_button).performClick();
        await("signature screen", () -> checkout.findViewById(R.id.signature_pad) != null);

        View pad = checkout.findViewById(R.id.signature_pad);
        long now = SystemClock.uptimeMillis();
        // One stroke of three points over 40 ms: (10,10), (60,40), (90,20).
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 90, 20, 0));
    }

    private static void post(String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        // getResponseCode sends the request, and anything other than 200 fails the test.
        assertEquals(200, connection.getResponseCode());
    }

    private static void confirmDialog() {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Payments.Transaction waitForTransaction() {
        waitFor("transaction", () -> !mServer.getPayments().getTransactions().isEmpty());
        // Takes the first transaction on the server, which is the only one in these tests.
        return mServer.getPayments().getTransactions().get(0);
    }

    private Intent awaitResult() {
        // The checkout finishing marks its result as set.
        await("result", () -> mCheckout.get().isFinishing());
        return shadowOf(mCheckout.get()).getResultIntent();
    }

    /** Waits as waitFor does, with the clock running so delayed work (polls) comes due. */
    private static void await(String what, BooleanSupplier condition) {
        // Each check first runs the main looper 500 ms ahead, so a condition waiting on a delayed
        // poll becomes true after the needed number of checks.
        waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return condition.getAsBoolean();
        });
    }

    /** Taps the view showing the text, or the nearest of its parents that takes taps. */
    private void tap(String text) {
        // Searches the checkout's whole window and fails with the text as message if no shown view
        // matches.
        View view = findByText(mCheckout.get().getWindow().getDecorView(), text);
        assertNotNull(text, view);
        // Climbs from the found view to the nearest parent with a click listener, such as a list
        // row around its label.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        // Runs the work the click posted so the next screen is in place.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View findByText(View view, String text) {
        // Matches on the start of the text, so "3 installments" also finds a longer label; hidden
        // views are skipped.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().startsWith(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            // Depth-first in child order, so the first match in layout order wins.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

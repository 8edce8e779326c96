/*
 * Runs whole checkouts the way a host app would. Each test starts one from a plain host activity,
 * either through the public API or with a view URI. drive then rebuilds each SDK activity that
 * gets started, taps or types into views found by their text or resource entry name, and returns
 * the activity that answered. The tests check that activity's result code and intent against the
 * transactions and receipts mServer recorded. logIn runs before each test, so every checkout
 * starts with a session. follow and next decide which started intents become the next screen, and
 * mForResult decides whether those screens see mHost as their caller.
 */
package com.fenvevo.merchant.api;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.TransactionInfo;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.rpcActions.rpcActionGetDetails;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetDetails;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.SdkTestCase;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.ui.Fragments.TxSuccessFragment;
import com.fenvevo.merchant.util.FeatureUtils;
import com.fenvevo.stub.server.MerchantAccount;
import com.fenvevo.stub.server.Payments;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static com.fenvevo.merchant.api.SumUpAPI.Response.ResultCode.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Checkouts that a host app starts with SumUpAPI.checkout, tapped through the screens to the result
 * it gets back, against the stand-in server.
 */
public class CheckoutTest extends SdkTestCase {

    /**
     * Base amount of most checkouts; with the 1.20 tip in payCashWithReceipt, the recorded total
     * is 9.80 + 1.20 = 11.00.
     */
    private static final BigDecimal TWO_COFFEES = new BigDecimal("9.80");

    private Activity mHost;
    /**
     * When true, next gives each rebuilt screen mHost as its calling activity, as
     * startActivityForResult would. JUnit creates a new instance per test, so only the URI test,
     * which clears it, runs without a caller.
     */
    private boolean mForResult = true;

    /** Logs in the short way: a token of the stand-in and the details it gives for it. */
    @Before
    public void logIn() {
        // The details RPC answers asynchronously: its handler appends to this list, waitFor polls
        // until something arrives, and the first event is then cast to the details event.
        List<rpcEvent> answer = new ArrayList<>();
        String token = mServer.getMerchant().issueAccessToken();
        rpcManager.Instance().postAction(new rpcActionGetDetails(token), (RpcEventProgressHelper.RpcEventHandler<rpcEvent>) answer::add);
        waitFor("the merchant's details", () -> !answer.isEmpty());
        UserModel user = CoreState.Instance().get(UserModel.class);
        user.setAccessToken(token);
        user.setUserDetails(((rpcEventGetDetails) answer.get(0)).getUserDetails());
        user.setAffiliateKey(MerchantAccount.AFFILIATE_KEY);
        // The chip & signature reader is selected, which listens on the microphone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        mHost = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void cashPaymentWithTipAndReceiptReturnsTheRecordedTransaction() {
        payCashWithReceipt();
    }

    @Test
    public void cashPaymentOnTheNewLayouts() {
        // Switched on before the checkout starts, so the screens built during it use the new
        // layouts; their success screen has the checkout_title view checked below.
        FeatureUtils.setFeature("sumup_feature_sumup_2_0", true);
        Activity last = payCashWithReceipt();

        TextView title = last.findViewById(R.id.checkout_title);
        assertEquals(last.getString(R.string.sumup_successful_transaction), title.getText().toString());
    }

    private Activity payCashWithReceipt() {
        // "Cash" picks the method by its label, and the two ids charge and send the receipt.
        // Nothing is typed, so the e-mail the server receives can only come from the payment.
        Activity last = checkout(SumUpPayment.builder(TWO_COFFEES, SumUpPayment.Currency.EUR).title("Two coffees")
                        .tip(new BigDecimal("1.20")).receiptEmail("guest@example.com").foreignTransactionId("order-1").build(),
                "Cash", "cash_charge_button", "receipt_send_button");

        assertEquals(SUCCESSFUL, shadowOf(last).getResultCode());
        Intent result = shadowOf(last).getResultIntent();
        Payments.Transaction paid = mServer.getPayments().getTransactions().get(0);
        // compareTo is used rather than equals because BigDecimal equals also compares scale, so
        // 11.0 would not equal 11.00; the expected total includes the 1.20 tip.
        assertEquals(0, new BigDecimal("11.00").compareTo(paid.amount));
        assertEquals(0, new BigDecimal("1.20").compareTo(paid.tipAmount));
        assertEquals("EUR", paid.currency);
        assertEquals(Payments.PAYMENT_TYPE_CASH, paid.paymentType);
        assertEquals("Two coffees", paid.products.get(0).getAsJsonObject().get("name").getAsString());
        assertEquals(paid.code, result.getStringExtra(SumUpAPI.Response.TX_CODE));
        assertEquals("Transaction successful.", result.getStringExtra(SumUpAPI.Response.MESSAGE));
        // The default false makes a missing extra fail as well as a false one.
        assertTrue(result.getBooleanExtra(SumUpAPI.Response.RECEIPT_SENT, false));
        assertEquals("order-1", result.getStringExtra(SumUpAPI.Param.FOREIGN_TRANSACTION_ID));
        TransactionInfo info = result.getParcelableExtra(SumUpAPI.Response.TX_INFO);
        assertEquals(paid.code, info.getTransactionCode());
        assertEquals("guest@example.com", mServer.getPayments().getReceipts().get(0).get("email").getAsString());
        return last;
    }

    @Test
    public void sharedReceiptIsThePdfOfTheTransaction() throws Exception {
        Activity last = checkout(SumUpPayment.builder(TWO_COFFEES, SumUpPayment.Currency.EUR).build(),
                "Cash", "cash_charge_button", "receipt_share_button", "tx_success_done_button");

        // The share sheet opens once the receipt is downloaded.
        waitFor("the share sheet", () -> shadowOf(last).peekNextStartedActivity() != null);
        // The started intent is a chooser, and the share intent it wraps is in EXTRA_INTENT. The
        // chooser is still queued because follow only consumes started intents that have a
        // component.
        Intent share = shadowOf(last).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", share.getType());
        // ISO-8859-1 maps each byte to one char, so the binary PDF becomes searchable text without
        // decoding errors.
        String pdf = new String(last.getContentResolver().openInputStream(share.getParcelableExtra(Intent.EXTRA_STREAM))
                .readAllBytes(), StandardCharsets.ISO_8859_1);
        Payments.Transaction paid = mServer.getPayments().getTransactions().get(0);
        // PDF writes literal text strings in parentheses, so each receipt line appears as "(...)".
        // The amount is matched through BigDecimal.toString, so the scale mServer recorded must
        // match what the receipt prints.
        assertTrue(pdf, pdf.startsWith("%PDF-") && pdf.contains("(Transaction " + paid.code + ")")
                && pdf.contains("(Amount " + paid.amount + " EUR)"));
        assertTrue(ShadowLog.getLogsForTag("Fenvevo").stream().anyMatch(
                log -> log.msg.equals("Tracking event: category=receipt_screen, action=share_receipt")));
        assertTrue(ShadowLog.getLogsForTag("Fenvevo").stream().noneMatch(log -> log.msg.contains("print_receipt")));
    }

    @Test
    public void receiptThatCannotBeDownloadedForSharingSaysSo() {
        // Driven by hand instead of through drive, because the server has to stop between finding
        // the share button and tapping it.
        SumUpAPI.checkout(mHost, SumUpPayment.builder(TWO_COFFEES, SumUpPayment.Currency.EUR).build(), 7);
        Activity[] screen = {next(shadowOf(mHost).getNextStartedActivity())};
        for (String tap : new String[]{"Cash", "cash_charge_button", "receipt_share_button"}) {
            // Each poll follows to the newest screen and stores it in the array, so the click and
            // the final checks use the screen the button is on.
            waitFor(tap, () -> find(screen[0] = follow(screen[0]), tap) != null);
            if (tap.equals("receipt_share_button")) {
                // The network is gone once paid.
                mServer.stop();
            }
            find(screen[0], tap).performClick();
        }

        String failed = screen[0].getString(R.string.sumup_receipt_download_failed);
        waitFor("the failure", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(screen[0].findViewById(R.id.receipt_share_button).isEnabled());
    }

    /** The microphone permission's dialog pauses the checkout's start; location is scanned again once it is back. */
    @Test
    public void locationIsScannedAgainAfterTheMicrophonePermissionDialog() {
        // Microphone access is denied, so starting the checkout has to ask for it. Location is
        // granted and GPS is enabled, so a location scan can register listeners.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SumUpAPI.checkout(mHost, SumUpPayment.builder(TWO_COFFEES, SumUpPayment.Currency.EUR).build(), 7);
        ActivityController<LoadSumUpPaymentsActivity> load = Robolectric.buildActivity(LoadSumUpPaymentsActivity.class,
                shadowOf(mHost).getNextStartedActivity());
        load.setup().pause().resume();

        // The shadow grant comes first so the activity finds the permission held. The result
        // callback is then called directly with request code 0 and a grant, since Robolectric
        // shows no system dialog.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        load.get().onRequestPermissionsResult(0, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});

        assertFalse(shadowOf(location).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void skippedSuccessScreenAnswersAsSoonAsPaid() {
        Activity last = checkout(SumUpPayment.builder(TWO_COFFEES, SumUpPayment.Currency.EUR).skipSuccessScreen().build(),
                "Cash", "cash_charge_button");

        assertEquals(SUCCESSFUL, shadowOf(last).getResultCode());
        assertEquals(mServer.getPayments().getTransactions().get(0).code,
                shadowOf(last).getResultIntent().getStringExtra(SumUpAPI.Response.TX_CODE));
        // The default is true here, so the check only passes when the extra is present and false.
        assertFalse(shadowOf(last).getResultIntent().getBooleanExtra(SumUpAPI.Response.RECEIPT_SENT, true));
        // instanceof is also false for null, so this passes whether the "checkout" tag holds
        // another fragment or none.
        assertFalse(((FragmentActivity) last).getSupportFragmentManager().findFragmentByTag("checkout") instanceof TxSuccessFragment);
    }

    @Test
    public void declinedCardEndsOnTheFailureScreen() {
        // drive types each "id=text" entry into that field. The test expects mServer to fail a
        // payment of 10.13 with this card, and btn_dismiss closes the failure screen.
        Activity last = checkout(SumUpPayment.builder(new BigDecimal("10.13"), SumUpPayment.Currency.EUR).build(),
                "Enter card details", "manual_entry_card_number=4111111111111111", "manual_entry_expiry_month=12",
                "manual_entry_expiry_year=39", "manual_entry_cvv=123", "manual_entry_cardholder_name=Ann Guest",
                "manual_entry_pay_button", "btn_dismiss");

        assertEquals(ERROR_TRANSACTION_FAILED, shadowOf(last).getResultCode());
        assertEquals(Payments.STATUS_FAILED, mServer.getPayments().getTransactions().get(0).status);
    }

    @Test
    public void checksBeforeThePaymentAnswerWithTheirCodes() {
        assertEquals(ERROR_INVALID_PARAM, resultCode(SumUpPayment.builder(TWO_COFFEES, null).build()));
        assertEquals(ERROR_INVALID_PARAM, resultCode(SumUpPayment.builder(TWO_COFFEES, SumUpPayment.Currency.GBP).build()));
        assertEquals(ERROR_INVALID_PARAM, resultCode(SumUpPayment.builder().currency(SumUpPayment.Currency.EUR).build()));
        // With the server stopped but the session kept, the checkout answers no connectivity.
        // After logout, the same server state answers not logged in, so the login check is
        // reported ahead of connectivity.
        mServer.stop();
        assertEquals(ERROR_NO_CONNECTIVITY, resultCode(SumUpPayment.builder(TWO_COFFEES, SumUpPayment.Currency.EUR).build()));
        SumUpAPI.logout();
        assertEquals(ERROR_NOT_LOGGED_IN, resultCode(SumUpPayment.builder(TWO_COFFEES, SumUpPayment.Currency.EUR).build()));
        assertTrue(mServer.getPayments().getTransactions().isEmpty());
    }

    private int resultCode(SumUpPayment payment) {
        return shadowOf(checkout(payment)).getResultCode();
    }

    @Test
    public void uriCheckoutOpensTheCallbackUrl() {
        String callback = "hostapp://result";
        ResolveInfo hostApp = new ResolveInfo();
        hostApp.activityInfo = new android.content.pm.ActivityInfo();
        hostApp.activityInfo.packageName = "hostapp";
        hostApp.activityInfo.name = "Result";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(callback)), hostApp);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("sumupmerchant://pay/1.0?total=4.90&currency=eur"
                + "&title=Coffee&foreign-tx-id=order-2&callback=" + Uri.encode(callback)));
        // An explicit component is needed because drive starts with next, which builds the
        // activity from the component's class name.
        view.setComponent(view.resolveActivity(mHost.getPackageManager()));
        mHost.startActivity(view);
        // A URI start is not for result, so the screens get no caller and the SDK answers by
        // opening the callback URL.
        mForResult = false;

        Activity last = drive("Cash", "cash_charge_button", "tx_success_done_button");

        Uri answer = shadowOf(last).getNextStartedActivity().getData();
        // With its query removed, the answer must be exactly the callback; status, code, receipt
        // flag and foreign id come back as query parameters.
        assertEquals(callback, answer.buildUpon().clearQuery().build().toString());
        assertEquals("success", answer.getQueryParameter("smp-status"));
        assertEquals(mServer.getPayments().getTransactions().get(0).code, answer.getQueryParameter("smp-tx-code"));
        assertEquals("false", answer.getQueryParameter("smp-receipt-sent"));
        assertEquals("order-2", answer.getQueryParameter("foreign-tx-id"));
        assertEquals(0, new BigDecimal("4.90").compareTo(mServer.getPayments().getTransactions().get(0).amount));
    }

    private Activity checkout(SumUpPayment payment, String... taps) {
        // Clears intents left by an earlier checkout in the same test, so drive starts from this
        // one's first screen; the parameter-check test runs several checkouts in a row.
        shadowOf(mHost).clearNextStartedActivities();
        SumUpAPI.checkout(mHost, payment, 7);
        return drive(taps);
    }

    /**
     * Follows the activities the host's checkout starts and taps each view named by its text or
     * id name once it shows ("id=text" types into it); returns the activity that answered.
     */
    private Activity drive(String... taps) {
        Activity[] screen = {next(shadowOf(mHost).getNextStartedActivity())};
        for (String tap : taps) {
            // The limit of 2 keeps everything after the first "=" as the text, so typed values may
            // themselves contain "=".
            String[] nameAndText = tap.split("=", 2);
            View[] view = new View[1];
            waitFor(tap, () -> (view[0] = find(screen[0] = follow(screen[0]), nameAndText[0])) != null);
            if (nameAndText.length > 1) {
                // Characters are appended one at a time, so each keystroke is a separate edit, as
                // with real typing, rather than one setText.
                for (char key : nameAndText[1].toCharArray()) {
                    ((TextView) view[0]).append(String.valueOf(key));
                }
            } else {
                view[0].performClick();
            }
        }
        waitFor("the answer", () -> (screen[0] = follow(screen[0])).isFinishing());
        return screen[0];
    }

    /**
     * Moves on only when the current screen is finishing without a result and has started an
     * explicit activity. A screen that finishes with a result is the answer. Implicit intents,
     * such as the share sheet or the callback URL, stay queued for the test. Peeking leaves the
     * intent in place unless it is followed.
     */
    private Activity follow(Activity current) {
        Intent started = shadowOf(current).peekNextStartedActivity();
        if (current.isFinishing() && shadowOf(current).getResultIntent() == null && started != null && started.getComponent() != null) {
            return next(shadowOf(current).getNextStartedActivity());
        }
        return current;
    }

    private Activity next(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            if (mForResult) {
                // Set before setup, so the screen sees the host as its caller from onCreate on.
                shadowOf(controller.get()).setCallingActivity(mHost.getComponentName());
            }
            return controller.setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static View find(Activity activity, String name) {
        // A showing dialog is searched first because it covers the activity; the latest dialog may
        // already be dismissed, hence the isShowing check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View found = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), name) : null;
        return found != null ? found : find(activity.getWindow().getDecorView(), name);
    }

    private static View find(View view, String name) {
        // isShown is false if this view or any ancestor is hidden or detached, so whole hidden
        // subtrees are skipped.
        if (!view.isShown()) {
            return null;
        }
        // A view matches on exact text or on its id's entry name; ids of 0 or less, such as NO_ID,
        // are never looked up.
        if ((view instanceof TextView && name.contentEquals(((TextView) view).getText()))
                || (view.getId() > 0 && name.equals(view.getResources().getResourceEntryName(view.getId())))) {
            // A match climbs to its nearest clickable ancestor, so tapping a label clicks its row
            // or button; the climb stops at the root, whose parent is not a View.
            while (!view.isClickable() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}

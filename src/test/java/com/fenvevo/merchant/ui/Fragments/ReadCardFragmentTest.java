/*
 * Drives card payments on the audio-jack chip & signature reader from the host's checkout call to
 * its result, against the server in mServer. The setup logs the merchant in through a details RPC,
 * grants audio permission and sends a sticky headset plug. Each test either attaches a reader or
 * leaves it out, then chooseCardPayment opens the checkout with the first payment type. readCard
 * presents a card once the read button is ready, and signAndFinish signs, confirms and closes the
 * receipt. Finally assertPaidWithCard checks the server's transaction and the result handed to the
 * host.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.datecs.audioreader.AudioJackReader;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.rpcActions.rpcActionGetDetails;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetDetails;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.SdkTestCase;
import com.fenvevo.merchant.api.LoadSumUpPaymentsActivity;
import com.fenvevo.merchant.api.SumUpAPI;
import com.fenvevo.merchant.api.SumUpPayment;
import com.fenvevo.merchant.cardreader.events.CardReaderNotFoundEvent;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.presenter.CardReaderPresenter;
import com.fenvevo.merchant.ui.Activities.CheckoutAPIDrivenPageActivity;
import com.fenvevo.stub.server.MerchantAccount;
import com.fenvevo.stub.server.Payments;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Card payments started with SumUpAPI.checkout by a logged-in merchant whose checkout preference
 * is the chip & signature reader, plugged into the headset jack.
 */
public class ReadCardFragmentTest extends SdkTestCase {

    /**
     * Set by chooseCardPayment; screen(), the helpers and NotFoundCounter read it.
     */
    private CheckoutAPIDrivenPageActivity mCheckout;

    @Before
    public void logInAndPlugInTheReader() {
        UserModel user = CoreState.Instance().get(UserModel.class);
        String token = mServer.getMerchant().issueAccessToken();
        AtomicReference<rpcEventGetDetails> details = new AtomicReference<>();
        RpcEventProgressHelper.RpcEventHandler<rpcEvent> answer = e -> details.set((rpcEventGetDetails) e);
        // Waits for the merchant's details before filling the user model as for a logged-in
        // merchant.
        rpcManager.Instance().postAction(new rpcActionGetDetails(token), answer);
        waitFor("details", () -> details.get() != null);
        user.setAccessToken(token);
        user.setUserDetails(details.get().getUserDetails());
        user.setAffiliateKey(MerchantAccount.AFFILIATE_KEY);
        // Only audio recording is granted here.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Sticky, so a receiver registered later by the checkout still sees the plug.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG)
                .putExtra("state", 1).putExtra("microphone", 1));
    }

    @After
    public void unplug() {
        AudioJackReader.getInstance().setMessageResponder(null);
        AudioJackReader.getInstance().detach();
    }

    /** Starts the checkout as a host app does and picks the card payment. */
    private CheckoutAPIDrivenPageActivity chooseCardPayment() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Built without skipSuccessScreen, so the checkout shows a receipt screen that
        // signAndFinish has to close; request code 7.
        SumUpAPI.checkout(host, SumUpPayment.builder().total(new BigDecimal("10.00")).currency(SumUpPayment.Currency.EUR).build(), 7);
        ActivityController<LoadSumUpPaymentsActivity> load = Robolectric.buildActivity(LoadSumUpPaymentsActivity.class,
                shadowOf(host).getNextStartedActivityForResult().intent);
        shadowOf(load.get()).setCallingActivity(host.getComponentName());
        // As in the host flow, the loader and then the checkout are built from the intents each
        // one started, with the host as caller.
        load.setup();
        waitFor("checkout screens", () -> shadowOf(load.get()).peekNextStartedActivity() != null);
        ActivityController<CheckoutAPIDrivenPageActivity> checkout = Robolectric.buildActivity(CheckoutAPIDrivenPageActivity.class,
                shadowOf(load.get()).getNextStartedActivity());
        mCheckout = checkout.get();
        shadowOf(mCheckout).setCallingActivity(host.getComponentName());
        checkout.setup();
        ((RecyclerView) mCheckout.findViewById(R.id.list_payment_types)).getChildAt(0).performClick();
        // The choice is made once the fragment tagged "checkout" is no longer the chooser.
        waitFor("card chosen", () -> !(screen() instanceof ChoosePaymentTypeFragment));
        return mCheckout;
    }

    /** Presents the card to the reader once the screen offers to read it. */
    private void readCard(String number, int month, int year) {
        View read = mCheckout.findViewById(R.id.read_card_button);
        // Waits until the read button is both visible and enabled before presenting the card.
        waitFor("reader ready", () -> read.getVisibility() == View.VISIBLE && read.isEnabled());
        AudioJackReader.getInstance().presentCard(number, "JANE DOE", month, year, new byte[]{1, 2, 3});
        read.performClick();
    }

    private Fragment screen() {
        // The checkout's current screen is the fragment tagged "checkout".
        return mCheckout.getSupportFragmentManager().findFragmentByTag("checkout");
    }

    private void signAndFinish() {
        waitFor("signature screen", () -> screen() instanceof SignatureFragment);
        View pad = mCheckout.findViewById(R.id.signature_pad);
        long t = SystemClock.uptimeMillis();
        // Draws one stroke of three points so the signature is not empty.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 90, 20, 0));
        mCheckout.findViewById(R.id.confirm_text).performClick();
        // Confirming leads to the receipt screen, and its done button finishes the checkout.
        waitFor("receipt screen", () -> screen() instanceof TxSuccessFragment);
        mCheckout.findViewById(R.id.tx_success_done_button).performClick();
    }

    private void assertPaidWithCard(String last4Digits) {
        // The first transaction on the server, the only one a checkout here creates.
        Payments.Transaction paid = mServer.getPayments().getTransactions().get(0);
        assertEquals(Payments.STATUS_SUCCESSFUL, paid.status);
        assertEquals(last4Digits, paid.cardLast4Digits);
        assertNotNull(paid.signature);
        // The host must get a success code with the same transaction code as the server.
        assertEquals(SumUpAPI.Response.ResultCode.SUCCESSFUL, shadowOf(mCheckout).getResultCode());
        assertEquals(paid.code, shadowOf(mCheckout).getResultIntent().getStringExtra(SumUpAPI.Response.TX_CODE));
    }

    @Test
    public void cardReadOnTheReaderIsPaidAfterTheSignature() {
        AudioJackReader.getInstance().attach("Chip & Signature", "1.0", false, "DC000001", 90);
        chooseCardPayment();
        // Expiry 12/2099 is in the future.
        readCard("4111111111111111", 12, 2099);
        signAndFinish();

        assertPaidWithCard("1111");
    }

    @Test
    public void emvReaderPaysTheInsertedCardThroughTheGatewayAfterTheSignature() {
        AudioJackReader.getInstance().attach("Chip & Signature", "1.0", true, "DC000002", 90);
        // The inserted card answers the gateway's messages with a record holding its number (tag 5A).
        AudioJackReader.getInstance().setMessageResponder(request ->
                new byte[]{0x70, 0x0A, 0x5A, 0x08, 0x52, 0x00, 0x00, 0x00, 0x00, 0x00, 0x44, 0x44, (byte) 0x90, 0x00});
        chooseCardPayment();
        readCard("5200000000004444", 12, 2099);
        signAndFinish();

        assertPaidWithCard("4444");
    }

    @Test
    public void expiredCardIsRefusedOnTheScreen() {
        AudioJackReader.getInstance().attach("Chip & Signature", "1.0", false, "DC000001", 90);
        chooseCardPayment();
        // Expiry 1/2020 is in the past.
        readCard("4111111111111111", 1, 2020);

        // The refusal is a dialog titled with the expired-card text.
        waitFor("refusal", () -> mCheckout.getString(R.string.sumup_read_card_expired).equals(latestDialogTitle()));
        // The refused card leaves the read screen in place with its button enabled for another
        // try, and nothing reaches the server.
        assertTrue(screen() instanceof ReadCardFragment);
        assertTrue(mCheckout.findViewById(R.id.read_card_button).isEnabled());
        assertTrue(mServer.getPayments().getTransactions().isEmpty());
    }

    private static String latestDialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown or it has no appcompat title view.
        TextView title = dialog == null ? null : dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        return title == null ? null : title.getText().toString();
    }

    @Test
    public void readerThatNeverAnswersFailsTheCheckoutAfterTheRetries() {
        // No reader is attached in this test, so each detection finds none.
        NotFoundCounter notFound = new NotFoundCounter();
        CoreState.getBus().register(notFound);
        chooseCardPayment();
        waitFor("failure screen", () -> screen() instanceof TxFailedFragment);

        // One first detection plus each retry the presenter allows, counted only while the read
        // screen shows.
        assertEquals(1 + CardReaderPresenter.AUDIO_READER_MAX_CONNECTION_RETRIES, notFound.mCount);
        assertEquals(View.VISIBLE, mCheckout.findViewById(R.id.reader_detection_error).getVisibility());
        // Dismissing the failure screen ends the checkout with a failed-transaction code.
        mCheckout.findViewById(R.id.btn_dismiss).performClick();
        assertEquals(SumUpAPI.Response.ResultCode.ERROR_TRANSACTION_FAILED, shadowOf(mCheckout).getResultCode());
    }

    /** Counts the detections that found no reader while the read-card screen was shown. */
    public class NotFoundCounter {
        int mCount;

        @Subscribe
        public void onNotFound(CardReaderNotFoundEvent event) {
            // Ignores detections before the checkout exists or while another screen shows.
            if (mCheckout != null && screen() instanceof ReadCardFragment) {
                mCount++;
            }
        }
    }
}

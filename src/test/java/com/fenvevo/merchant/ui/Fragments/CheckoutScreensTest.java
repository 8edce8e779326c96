package com.fenvevo.merchant.ui.Fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.rpcActions.rpcActionGetDetails;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetDetails;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.SdkTestCase;
import com.fenvevo.merchant.api.LoadSumUpPaymentsActivity;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.api.SumUpAPI;
import com.fenvevo.merchant.api.SumUpPayment;
import com.fenvevo.merchant.ui.Activities.CheckoutAPIDrivenPageActivity;
import com.fenvevo.merchant.ui.Activities.SendSmsActivity;
import com.fenvevo.stub.server.MerchantAccount;
import com.fenvevo.stub.server.Payments;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The checkout screens other than cash, each driven from SumUpAPI.checkout to the caller's result.
 */
public class CheckoutScreensTest extends SdkTestCase {

    private Activity mHost;
    private ActivityController<CheckoutAPIDrivenPageActivity> mCheckout;

    @Test
    public void mobilePaymentIsPaidAfterAStatusPoll() throws Exception {
        startCheckout("10.00", "Mobile payment");
        Payments.Transaction tx = waitForTransaction();
        HttpURLConnection pay = (HttpURLConnection) new URL(mServer.getApiUrl() + "pay/" + tx.code).openConnection();
        pay.setRequestMethod("POST");
        assertEquals(200, pay.getResponseCode());

        Intent result = awaitResult();
        assertEquals(SumUpAPI.Response.ResultCode.SUCCESSFUL, result.getIntExtra(SumUpAPI.Response.RESULT_CODE, 0));
        assertEquals(tx.code, result.getStringExtra(SumUpAPI.Response.TX_CODE));
    }

    @Test
    public void mobilePaymentCancelledBehindItsConfirmationFails() {
        startCheckout("10.00", "Mobile payment");
        Payments.Transaction tx = waitForTransaction();
        await("checkout confirmed", () -> tx.confirmedStatus != null);
        shadowOf(mCheckout.get()).clickMenuItem(R.id.action_cancel);
        assertEquals(Payments.STATUS_CUSTOMER_ENTRY_PENDING, tx.status);
        confirmDialog();
        await("failure screen", () -> findByText(mCheckout.get().getWindow().getDecorView(), "OK") != null);
        tap("OK");

        assertEquals(Payments.STATUS_CUSTOMER_ENTRY_CANCELLED, tx.status);
        assertEquals(SumUpAPI.Response.ResultCode.ERROR_TRANSACTION_FAILED,
                awaitResult().getIntExtra(SumUpAPI.Response.RESULT_CODE, 0));
    }

    @Test
    public void paymentLinkIsSentBySmsToAValidNumberOnly() {
        startCheckout("10.00", "Mobile payment");
        Payments.Transaction tx = waitForTransaction();
        await("checkout confirmed", () -> tx.confirmedStatus != null);
        tap(mCheckout.get().getString(R.string.sumup_mobile_payments_sms_btn));
        Intent smsIntent = shadowOf(mCheckout.get()).getNextStartedActivityForResult().intent;
        Activity sms = Robolectric.buildActivity(SendSmsActivity.class, smsIntent).setup().get();
        EditText phone = sms.findViewById(R.id.phone_number_field);
        View send = sms.findViewById(R.id.sms_action_button);

        phone.setText("0301234");
        send.performClick();
        TextView question = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(question.getText().toString().contains("0301234"));
        assertTrue(mServer.getPayments().getSmsMessages().isEmpty());

        ShadowDialog.getLatestDialog().dismiss();
        phone.setText("0151 23456789");
        send.performClick();
        await("SMS sent", sms::isFinishing);
        JsonObject sent = mServer.getPayments().getSmsMessages().get(0);
        assertEquals("004915123456789", sent.get("phone_number").getAsString());
        assertEquals(tx.code, sent.get("transaction_code").getAsString());
        assertEquals(Activity.RESULT_OK, shadowOf(sms).getResultCode());
    }

    // ------ driver --------------------------------------------------------------------------

    /** Logs in, starts the checkout from a host activity and picks the payment option. */
    private void startCheckout(String total, String option) {
        org.robolectric.shadows.ShadowLog.stream = System.out; // DEBUG
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        UserModel user = CoreState.Instance().get(UserModel.class);
        String token = mServer.getMerchant().issueAccessToken();
        AtomicReference<rpcEventGetDetails> details = new AtomicReference<>();
        rpcManager.Instance().postAction(new rpcActionGetDetails(token),
                (RpcEventProgressHelper.RpcEventHandler<rpcEvent>) e -> details.set((rpcEventGetDetails) e));
        waitFor("details", () -> details.get() != null);
        user.setAccessToken(token);
        user.setUserDetails(details.get().getUserDetails());
        user.setAffiliateKey(MerchantAccount.AFFILIATE_KEY);

        mHost = Robolectric.buildActivity(Activity.class).setup().get();
        SumUpAPI.checkout(mHost, SumUpPayment.builder(new BigDecimal(total), SumUpPayment.Currency.EUR).skipSuccessScreen().build(), 1);
        ActivityController<LoadSumUpPaymentsActivity> load = Robolectric.buildActivity(LoadSumUpPaymentsActivity.class,
                shadowOf(mHost).getNextStartedActivityForResult().intent);
        shadowOf(load.get()).setCallingActivity(mHost.getComponentName());
        load.setup();
        waitFor("checkout screens", () -> shadowOf(load.get()).peekNextStartedActivity() != null);
        mCheckout = Robolectric.buildActivity(CheckoutAPIDrivenPageActivity.class, shadowOf(load.get()).getNextStartedActivity());
        shadowOf(mCheckout.get()).setCallingActivity(mHost.getComponentName());
        mCheckout.setup();
        tap(option);
    }

    private static void confirmDialog() {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Payments.Transaction waitForTransaction() {
        waitFor("transaction", () -> !mServer.getPayments().getTransactions().isEmpty());
        return mServer.getPayments().getTransactions().get(0);
    }

    private Intent awaitResult() {
        await("result", () -> mCheckout.get().isFinishing());
        return shadowOf(mCheckout.get()).getResultIntent();
    }

    /** Waits as waitFor does, with the clock running so delayed work (polls) comes due. */
    private static void await(String what, BooleanSupplier condition) {
        waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return condition.getAsBoolean();
        });
    }

    /** Taps the view showing the text, or the nearest of its parents that takes taps. */
    private void tap(String text) {
        View view = findByText(mCheckout.get().getWindow().getDecorView(), text);
        assertNotNull(text, view);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View findByText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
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

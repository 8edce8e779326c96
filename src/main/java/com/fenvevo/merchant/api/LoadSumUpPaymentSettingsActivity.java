/*
 * Checks for a logged-in user, then either answers the caller itself or hands over to the payment
 * settings screen.
 */
package com.fenvevo.merchant.api;

import android.content.Intent;
import android.os.Bundle;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.ui.Activities.PaymentSettingsActivity;
import com.fenvevo.merchant.ui.Activities.SumUpBaseActivity;

/**
 * Entry point of {@link SumUpAPI#openPaymentSettingsActivity}. Without a session the caller gets
 * {@link SumUpAPI.Response.ResultCode#ERROR_NOT_LOGGED_IN}; otherwise the payment settings open
 * and their result goes straight to the caller.
 */
public class LoadSumUpPaymentSettingsActivity extends SumUpBaseActivity {

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        // The login state comes from the UserModel held by CoreState, not from anything in the
        // incoming intent.
        if (!CoreState.Instance().get(UserModel.class).isLoggedIn()) {
            Log.w("User is not logged in. Cancelling payment settings");
            final Intent data = new Intent();
            data.putExtra(SumUpAPI.Response.RESULT_CODE, SumUpAPI.Response.ResultCode.ERROR_NOT_LOGGED_IN);
            data.putExtra(SumUpAPI.Response.MESSAGE, "Log in first before opening payment settings");
            // The same error code goes out both as the activity result code and as the RESULT_CODE
            // extra, so the caller can read it either way.
            setResult(SumUpAPI.Response.ResultCode.ERROR_NOT_LOGGED_IN, data);
            finish();
            return;
        }

        final Intent intent = new Intent(this, PaymentSettingsActivity.class);
        // FORWARD_RESULT passes this activity's caller on to PaymentSettingsActivity, so that
        // screen's result goes straight back. Calling finish right after keeps this activity out
        // of the way.
        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(intent);
        finish();
    }

    @Override
    protected boolean requiresAccessToken() {
        return false;
    }
}

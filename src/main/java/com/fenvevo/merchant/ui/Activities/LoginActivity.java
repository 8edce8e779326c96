package com.fenvevo.merchant.ui.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.rpcActions.rpcActionGetDetails;
import com.fenvevo.merchant.Network.rpcActions.rpcActionLogin;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetDetails;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventLogin;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.api.LoadSumUpPaymentsActivity;
import com.fenvevo.merchant.api.SumUpAPI;
import com.fenvevo.merchant.helpers.ProgressDialogHelper;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;

import java.lang.ref.WeakReference;

/**
 * Opens the merchant's session. With an access token in the extras the token is checked with the
 * server and the session opens without asking anything; otherwise the user logs in with email and
 * password. The caller gets the outcome as a result code, also put under
 * {@link SumUpAPI.Response#RESULT_CODE} with a message under {@link SumUpAPI.Response#MESSAGE}.
 */
public class LoginActivity extends SumUpBaseActivity {

    /**
     * Set when the login screen is opened because the session's access token has expired.
     */
    public static final String EXTRA_ACCESS_TOKEN_EXPIRED = "access_token_expired";

    /**
     * The server's error code for an affiliate key it does not accept.
     */
    private static final int ERROR_CODE_INVALID_AFFILIATE_KEY = 1002;

    /**
     * The login screen on display, so that a finished checkout can close it.
     */
    private static WeakReference<LoginActivity> sInstance;

    private UserModel mUserModel;
    private String mAffiliateKey;

    private EditText mEmailField;
    private EditText mPasswordField;

    /**
     * Closes the login screen if one is open.
     */
    public static void finishStatic() {
        LoginActivity activity = sInstance != null ? sInstance.get() : null;
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Drops the expired access token and opens the login screen in a new task. The affiliate key
     * stays, so the new session is opened for the same caller.
     *
     * @param showExpiredMessage whether the user is told that the session has expired
     */
    public static void startForExpiredAccessToken(boolean showExpiredMessage) {
        CoreState.Instance().get(UserModel.class).clearAccessToken();

        final Context context = CoreState.Instance().getContext();
        final Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(EXTRA_ACCESS_TOKEN_EXPIRED, showExpiredMessage);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        sInstance = new WeakReference<>(this);
        mUserModel = CoreState.Instance().get(UserModel.class);

        if (mUserModel.isLoggedIn()) {
            Log.w("Login requested while a session is active");
            finishWithResult(SumUpAPI.Response.ResultCode.ERROR_ALREADY_LOGGED_IN, "Already logged in.");
            return;
        }

        // The key from the caller, else the one of the session that expired
        mAffiliateKey = getIntent().getStringExtra(SumUpAPI.Param.AFFILIATE_KEY);
        if (mAffiliateKey == null) {
            mAffiliateKey = mUserModel.getAffiliateKey();
        }

        final String accessToken = getIntent().getStringExtra(SumUpAPI.Param.ACCESS_TOKEN);
        if (accessToken != null) {
            requestUserDetails(accessToken);
        } else {
            showLoginForm();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sInstance != null && sInstance.get() == this) {
            sInstance = null;
        }
    }

    @Override
    protected boolean requiresAccessToken() {
        return false;
    }

    private void showLoginForm() {
        setContentView(R.layout.activity_login);
        mEmailField = findViewById(R.id.login_email);
        mPasswordField = findViewById(R.id.login_password);
        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login(mEmailField.getText().toString(), mPasswordField.getText().toString());
            }
        });

        if (getIntent().getBooleanExtra(EXTRA_ACCESS_TOKEN_EXPIRED, false)) {
            Toast.makeText(this, R.string.sumup_login_access_token_expired, Toast.LENGTH_LONG).show();
        }
    }

    private void login(String email, String password) {
        rpcManager.Instance().postAction(new rpcActionLogin(email, password, mAffiliateKey), true, null,
                new LoginResponseHandler());
    }

    private void requestUserDetails(String accessToken) {
        rpcManager.Instance().postAction(new rpcActionGetDetails(accessToken), true, null,
                new GetDetailsResponseHandler(accessToken));
    }

    private void finishWithResult(int resultCode, String message) {
        final Intent data = new Intent();
        data.putExtra(SumUpAPI.Response.RESULT_CODE, resultCode);
        data.putExtra(SumUpAPI.Response.MESSAGE, message);
        setResult(resultCode, data);
        finish();
    }

    private class LoginResponseHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventLogin> {

        LoginResponseHandler() {
            super(ProgressDialogHelper.getProcessingDialog(LoginActivity.this));
        }

        @Override
        public void onSuccess(rpcEventLogin evt) {
            requestUserDetails(evt.getAccessToken());
        }

        /**
         * The server's message has been shown and the form stays, so the user can try again. A
         * refused affiliate key ends the login instead.
         */
        @Override
        public void onError(rpcEvent evt) {
            if (evt.getErrorCode() == ERROR_CODE_INVALID_AFFILIATE_KEY) {
                finishWithResult(SumUpAPI.Response.ResultCode.ERROR_INVALID_AFFILIATE_KEY,
                        LoadSumUpPaymentsActivity.INVALID_AFFILIATE_KEY_MESSAGE);
            }
        }
    }

    private class GetDetailsResponseHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventGetDetails> {

        private final String mAccessToken;

        GetDetailsResponseHandler(String accessToken) {
            super(ProgressDialogHelper.getProcessingDialog(LoginActivity.this));
            mAccessToken = accessToken;
        }

        @Override
        public void onSuccess(rpcEventGetDetails evt) {
            mUserModel.setAccessToken(mAccessToken);
            mUserModel.setAffiliateKey(mAffiliateKey);
            mUserModel.setUserDetails(evt.getUserDetails());
            finishWithResult(SumUpAPI.Response.ResultCode.SUCCESSFUL, "Logged in successfully.");
        }

        /**
         * A token passed by the caller that the server refuses leaves the user to log in with the
         * form; after a form login the form is still there.
         */
        @Override
        public void onError(rpcEvent evt) {
            if (mEmailField == null) {
                showLoginForm();
            }
        }
    }
}

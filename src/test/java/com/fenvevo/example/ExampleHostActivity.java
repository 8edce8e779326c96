/*
 * Chains SDK activities through onActivityResult. onCreate prepares the SDK and opens login, and
 * each result starts the next step: payment settings after a login, checkout after the settings,
 * then logout. Every result, with its code and extras, is appended to mLog, the activity's only
 * view.
 */
package com.fenvevo.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.api.SumUpAPI;
import com.fenvevo.merchant.api.SumUpLogin;
import com.fenvevo.merchant.api.SumUpPayment;
import com.fenvevo.merchant.controllers.CustomEnvironmentsController;
import com.fenvevo.merchant.util.FeatureUtils;

import java.math.BigDecimal;

/**
 * An example host app: it starts the SDK, turns on the SDK features it names, points it at a
 * payment server through a custom environment, logs the merchant in, opens the payment settings,
 * takes one payment and logs out. What it is given comes in its own Intent's extras; each result
 * it receives is shown on its screen. The SDK does the rest.
 */
public class ExampleHostActivity extends Activity {

    /**
     * Keys of the starting intent's string extras; only skip-success is read as a boolean.
     */
    public static final String EXTRA_API_URL = "api-url";
    public static final String EXTRA_GATEWAY_URL = "gateway-url";
    public static final String EXTRA_AFFILIATE_KEY = "affiliate-key";
    public static final String EXTRA_ACCESS_TOKEN = "access-token";
    public static final String EXTRA_AMOUNT = "amount";
    public static final String EXTRA_CURRENCY = "currency";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_TIP = "tip";
    public static final String EXTRA_RECEIPT_EMAIL = "receipt-email";
    public static final String EXTRA_RECEIPT_PHONE = "receipt-phone";
    public static final String EXTRA_FOREIGN_ID = "foreign-id";
    public static final String EXTRA_SKIP_SUCCESS = "skip-success";
    public static final String EXTRA_FEATURE = "feature";

    /**
     * Request codes that tell the steps apart in onActivityResult.
     */
    private static final int REQUEST_LOGIN = 1;
    private static final int REQUEST_PAYMENT_SETTINGS = 2;
    private static final int REQUEST_CHECKOUT = 3;

    private TextView mLog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLog = new TextView(this);
        setContentView(mLog);

        CoreState.init(this);
        if (getIntent().hasExtra(EXTRA_FEATURE)) {
            // A comma list with blanks trimmed, so "a, b" turns on a and b.
            for (String feature : getIntent().getStringExtra(EXTRA_FEATURE).split(",")) {
                FeatureUtils.setFeature(feature.trim(), true);
            }
        }
        CustomEnvironmentsController environments = new CustomEnvironmentsController();
        String api = getIntent().getStringExtra(EXTRA_API_URL);
        // The API URL fills three of the environment's addresses and the gateway URL one; the
        // environment is then selected by the same name.
        environments.addCustomEnvironment("example", api, getIntent().getStringExtra(EXTRA_GATEWAY_URL), api, api, false);
        environments.setSelectedEnvironment("example");

        SumUpLogin.Builder login = SumUpLogin.builder(getIntent().getStringExtra(EXTRA_AFFILIATE_KEY));
        if (getIntent().hasExtra(EXTRA_ACCESS_TOKEN)) {
            login.accessToken(getIntent().getStringExtra(EXTRA_ACCESS_TOKEN));
        }
        SumUpAPI.openLoginActivity(this, login.build(), REQUEST_LOGIN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any code other than login or payment settings is labelled checkout.
        String step = requestCode == REQUEST_LOGIN ? "login" : requestCode == REQUEST_PAYMENT_SETTINGS ? "payment settings" : "checkout";
        mLog.append(step + ": result code " + resultCode + extrasText(data) + "\n");

        // A login result without a logged-in merchant matches no branch, so the chain stops there.
        if (requestCode == REQUEST_LOGIN && SumUpAPI.isLoggedIn()) {
            SumUpAPI.openPaymentSettingsActivity(this, REQUEST_PAYMENT_SETTINGS);
        } else if (requestCode == REQUEST_PAYMENT_SETTINGS) {
            // Checkout starts whatever the payment settings returned, and logout below follows
            // checkout whatever its result.
            SumUpAPI.checkout(this, payment(), REQUEST_CHECKOUT);
        } else if (requestCode == REQUEST_CHECKOUT) {
            SumUpAPI.logout();
            mLog.append("logged out: " + !SumUpAPI.isLoggedIn() + "\n");
        }
    }

    /**
     * The payment from the extras; without a currency, the merchant's own.
     */
    private SumUpPayment payment() {
        Intent in = getIntent();
        SumUpPayment.Builder payment = SumUpPayment.builder();
        if (in.hasExtra(EXTRA_AMOUNT)) {
            // Amount and tip are decimal strings such as "10.50"; a malformed one throws
            // NumberFormatException here.
            payment.total(new BigDecimal(in.getStringExtra(EXTRA_AMOUNT)));
        }
        // The currency extra must be the exact name of a Currency constant, or valueOf throws.
        payment.currency(in.hasExtra(EXTRA_CURRENCY) ? SumUpPayment.Currency.valueOf(in.getStringExtra(EXTRA_CURRENCY))
                : SumUpAPI.getCurrentMerchant().getCurrency());
        if (in.hasExtra(EXTRA_TIP)) {
            payment.tip(new BigDecimal(in.getStringExtra(EXTRA_TIP)));
        }
        if (in.hasExtra(EXTRA_FOREIGN_ID)) {
            payment.foreignTransactionId(in.getStringExtra(EXTRA_FOREIGN_ID));
        }
        if (in.getBooleanExtra(EXTRA_SKIP_SUCCESS, false)) {
            payment.skipSuccessScreen();
        }
        // Title and receipt values are passed even when absent, as null.
        return payment.title(in.getStringExtra(EXTRA_TITLE))
                .receiptEmail(in.getStringExtra(EXTRA_RECEIPT_EMAIL))
                .receiptSMS(in.getStringExtra(EXTRA_RECEIPT_PHONE))
                .build();
    }

    /**
     * One indented "key = value" line per result extra; empty when there is no data or no extras.
     */
    private static String extrasText(Intent data) {
        StringBuilder text = new StringBuilder();
        if (data != null && data.getExtras() != null) {
            for (String key : data.getExtras().keySet()) {
                text.append("\n    ").append(key).append(" = ").append(data.getExtras().get(key));
            }
        }
        return text.toString();
    }
}

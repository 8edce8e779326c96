package com.fenvevo.merchant.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.Merchant;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.ui.Activities.LoginActivity;

/**
 * The SumUp API that should be used to login users and initiate payments in your app.
 */
public final class SumUpAPI {

    /**
     * Names of the Intent extras sent by checkout and login. Public constants are inlined into
     * compiled client code, so changing a value breaks clients built against the old one.
     */
    public final static class Param {

        public final static String AFFILIATE_KEY = "affiliate-key";
        /** @deprecated Use {@link SumUpAPI.Param#AFFILIATE_KEY} instead */
        @Deprecated
        final static String AFFILIATE_KEY_OLD = "affiliateKey";

        public final static String ACCESS_TOKEN = "access-token";
        /** @deprecated Use {@link SumUpAPI.Param#ACCESS_TOKEN} instead */
        @Deprecated
        final static String ACCESS_TOKEN_OLD = "accessToken";

        public final static String CALLBACK_ACTIVITY_URI = "callback-activity";
        /** @deprecated Use {@link SumUpAPI.Param#CALLBACK_ACTIVITY_URI} instead */
        @Deprecated
        final static String CALLBACK_ACTIVITY_URI_OLD = "responseActivity";
        /** @deprecated Use {@link SumUpAPI.Param#CALLBACK_URL_SUCCESS} instead */
        @Deprecated
        final static String CALLBACK_URL_SUCCESS_OLD = "callbackSuccess";
        /** @deprecated Use {@link SumUpAPI.Param#CALLBACK_URL_FAILURE} instead */
        @Deprecated
        final static String CALLBACK_URL_FAILURE_OLD = "callbackFail";
        final static String CALLBACK_URL = "callback";
        final static String CALLBACK_URL_SUCCESS = "callbacksuccess";
        final static String CALLBACK_URL_FAILURE = "callbackfail";

        /**
         * Superseded by TOTAL; prepareIntent writes the amount only under TOTAL.
         */
        @Deprecated
        public final static String AMOUNT = "amount";
        /** @deprecated Use {@link SumUpAPI.Param#TOTAL} instead */
        @Deprecated
        final static String AMOUNT_OLD_1 = "productAmount";
        /** @deprecated Use {@link SumUpAPI.Param#TOTAL} instead */
        @Deprecated
        final static String AMOUNT_OLD_2 = "productTotal";

        public final static String TITLE = "title";
        /** @deprecated Use {@link SumUpAPI.Param#TITLE} instead */
        @Deprecated
        final static String TITLE_OLD = "productTitle";

        public final static String CURRENCY = "currency";

        public final static String TOTAL = "total";
        /**
         * Written only when a tip was set; the value already has scale 2.
         */
        static final String TIP_AMOUNT = "tip-amount";

        /**
         * The payment builder drops ids longer than 128 characters.
         */
        public final static String FOREIGN_TRANSACTION_ID = "foreign-tx-id";
        /** @deprecated Use {@link SumUpAPI.Param#FOREIGN_TRANSACTION_ID} instead */
        @Deprecated
        final static String FOREIGN_TRANSACTION_ID_OLD = "ForeignTransactionId";

        public final static String APP_ID = "app-id";
        /** @deprecated Use {@link SumUpAPI.Param#APP_ID} instead */
        @Deprecated
        final static String APP_ID_OLD = "appId";

        public final static String RECEIPT_EMAIL = "receipt-email";
        /** @deprecated Use {@link SumUpAPI.Param#RECEIPT_EMAIL} instead */
        @Deprecated
        final static String RECEIPT_EMAIL_OLD_1 = "receiptEmail";
        /** @deprecated Use {@link SumUpAPI.Param#RECEIPT_EMAIL} instead */
        @Deprecated
        final static String RECEIPT_EMAIL_OLD_2 = "receiptEmailAddress";

        public final static String RECEIPT_PHONE = "receipt-mobilephone";
        /** @deprecated Use {@link SumUpAPI.Param#RECEIPT_PHONE} instead */
        @Deprecated
        final static String RECEIPT_PHONE_OLD_1 = "receiptSms";
        /** @deprecated Use {@link SumUpAPI.Param#RECEIPT_PHONE} instead */
        @Deprecated
        final static String RECEIPT_PHONE_OLD_2 = "receiptPhoneNumber";

        public final static String ADDITIONAL_INFO = "addition-info";
        /** @deprecated Use {@link SumUpAPI.Param#ADDITIONAL_INFO} instead */
        @Deprecated
        final static String ADDITIONAL_INFO_OLD_1 = "additionalInfo";
        /** @deprecated Use {@link SumUpAPI.Param#ADDITIONAL_INFO} instead */
        @Deprecated
        final static String ADDITIONAL_INFO_OLD_2 = "additionInfo";

        /**
         * Written only when skipSuccessScreen() was called.
         */
        static final String SKIP_SUCCESS_SCREEN = "skip-screen-success";

        static final String GENERIC_BROWSER_APP_ID = "android-browser";
    }

    public final static class Response {

        public final static String MESSAGE = "smp-message";
        /** @deprecated Use {@link SumUpAPI.Response#MESSAGE} instead */
        @Deprecated
        public final static String MESSAGE_OLD = "Response";

        public final static String RESULT_CODE = "smp-result-code";
        /** @deprecated Use {@link SumUpAPI.Response#RESULT_CODE} instead */
        @Deprecated
        public final static String RESULT_CODE_OLD = "Result";

        public final static String RECEIPT_SENT = "smp-receipt-sent";
        /** @deprecated Use {@link SumUpAPI.Response#RECEIPT_SENT} instead */
        @Deprecated
        public final static String RECEIPT_SENT_OLD = "ReceiptSend";

        public final static String TX_CODE = "smp-tx-code";
        /** @deprecated Use {@link SumUpAPI.Response#TX_CODE} instead */
        @Deprecated
        final static String TX_CODE_OLD_WEB = "tx-code";
        /** @deprecated Use {@link SumUpAPI.Response#TX_CODE} instead */
        @Deprecated
        public final static String TX_CODE_OLD = "transactionCode";

        public final static String TX_INFO = "tx-info";

        final static String STATUS = "smp-status";
        final static String FAILURE_CAUSE = "smp-failure-cause";

        static final class FailureCauseMessage {

            public static final String INVALID_TOKEN = "invalid-token";
            public static final String INVALID_PARAM = "invalid-param";

            public static final String GEOLOCATION_REQUIRED = "geolocation-required";

            public static final String TRANSACTION_FAILED = "transaction-failed";
        }

        public static final class Status {

            /**
             * The failure value is "failed", not "failure"; compare against these exact strings.
             */
            public static final String STATUS_SUCCESS = "success";
            public static final String STATUS_FAILURE = "failed";
        }

        /**
         * Numeric result codes, with success at 1. Int constants are inlined into callers at
         * compile time, so existing values must not be renumbered.
         */
        public static final class ResultCode {

            public static final int SUCCESSFUL = 1;
            public static final int ERROR_TRANSACTION_FAILED = 2;
            public static final int ERROR_GEOLOCATION_REQUIRED = 3;
            public static final int ERROR_INVALID_PARAM = 4;
            public static final int ERROR_INVALID_TOKEN = 5;
            public static final int ERROR_NO_CONNECTIVITY = 6;
            public static final int ERROR_PERMISSION_DENIED = 7;

            public static final int ERROR_NOT_LOGGED_IN = 8;
            public static final int ERROR_DUPLICATE_FOREIGN_TX_ID = 9;
            public static final int ERROR_INVALID_AFFILIATE_KEY = 10;
            public static final int ERROR_ALREADY_LOGGED_IN = 11;
        }
    }

    /**
     * Looked up from CoreState on every call, so results follow logins and logouts with no caching
     * here.
     */
    private static UserModel getUserModel() {
        return CoreState.Instance().get(UserModel.class);
    }

    /**
     * Checks whether there is an active login session.
     *
     * @return True if user is logged in otherwise false.
     */
    public static boolean isLoggedIn() {
        // A session counts as active exactly when an access token is stored.
        return getUserModel().getAccessToken() != null;
    }

    /**
     * @return The currently logged-in merchant or null if there is no active login session.
     */
    public static Merchant getCurrentMerchant() {
        if (!isLoggedIn())
            return null;

        final UserModel model = getUserModel();
        final String merchantCode = model.getMerchantCode();
        // This can be null; equals(null) then matches no currency and the assertion below fires.
        final String serverCurrencyCode = model.getServerCurrencyCode();

        SumUpPayment.Currency currency = null;
        // Exact, case-sensitive match on the ISO code: "EUR" yields EUR, while "eur" or a code
        // missing from the enum matches nothing.
        for (SumUpPayment.Currency c : SumUpPayment.Currency.values()) {
            if (c.getIsoCode().equals(serverCurrencyCode)) {
                currency = c;
                break;
            }
        }
        // An unmatched code throws AssertionError instead of returning null, so null from this
        // method always means there is no session.
        if (currency == null) {
            throw new AssertionError(String.format("Encountered unknown currency %s", serverCurrencyCode));
        }

        return new Merchant(currency, merchantCode);
    }

    /**
     * Forgets the current card terminal and wakes the PIN+ device again, so that
     * {@link SumUpAPI#checkout(Activity, SumUpPayment, int)} can be started afterwards.
     * Requires an active login session.
     */
    public static void prepareForCheckout() {
        // Without a session this only logs and returns, so the caller gets no error and no result.
        if (!CoreState.Instance().get(UserModel.class).isLoggedIn()) {
            Log.e("Log in first before calling prepareForCheckout()");
            return;
        }

        final ReaderLibManager manager = CoreState.Instance().get(ReaderLibManager.class);
        manager.forgetDevice();
        manager.wakePinPlusDevice();
    }

    /**
     * Starts the checkout process that initiates a payment with the specified parameters.
     *
     * @param activity    An activity that can receive a result on completion.
     * @param payment     The payment details as a {@link SumUpPayment}.
     * @param requestCode The request code for
     *                    {@link Activity#onActivityResult(int, int, Intent)}.
     */
    public static void checkout(Activity activity, SumUpPayment payment, int requestCode) {
        // The payment is not checked here: a missing total or currency is still sent, as a null
        // extra. The outcome arrives in onActivityResult with this requestCode.
        activity.startActivityForResult(prepareIntent(activity, payment), requestCode);
    }

    /**
     * Starts the login process with the provided {@link SumUpLogin} object.
     *
     * @param activity    An activity that can receive a result on completion.
     * @param login       The login data from {@link SumUpLogin}.
     * @param requestCode The request code for
     *                    {@link Activity#onActivityResult(int, int, Intent)}.
     */
    public static void openLoginActivity(Activity activity, SumUpLogin login, int requestCode) {
        final Intent loginIntent = new Intent(activity, LoginActivity.class);
        // Set unconditionally for every login started through this API.
        loginIntent.putExtra(LoadSumUpPaymentsActivity.EXTRA_AFFILIATE, true);
        loginIntent.putExtra(SumUpAPI.Param.AFFILIATE_KEY, login.getAffiliateKey());
        // The token is null unless SumUpLogin.Builder.accessToken() was called; the extra is put
        // either way.
        loginIntent.putExtra(SumUpAPI.Param.ACCESS_TOKEN, login.getAccessToken());

        SumUpAPIHelper.startLoginIntentForResult(activity, loginIntent, requestCode);
    }

    /**
     * Starts the payment settings activity for the logged-in merchant.
     *
     * @param activity    An activity that can receive a result on completion or cancellation.
     * @param requestCode The request code for
     *                    {@link Activity#onActivityResult(int, int, Intent)}.
     */
    public static void openPaymentSettingsActivity(Activity activity, int requestCode) {
        SumUpAPIHelper.startPaymentSettingIntentForResult(activity, new Intent(activity, LoadSumUpPaymentSettingsActivity.class), requestCode);
    }

    /**
     * Builds the checkout Intent. TOTAL and CURRENCY are always put, even as null, so the receiver
     * always finds both keys. Every other extra is put only when its value is non-null, so
     * otherwise its key is absent.
     */
    private static Intent prepareIntent(final Context context, final SumUpPayment payment) {
        final Intent intent = SumUpAPIHelper.getPaymentIntent(context);

        intent.putExtra(SumUpAPI.Param.TOTAL, payment.getTotal());
        // A null currency is sent as a null String rather than being left out.
        intent.putExtra(SumUpAPI.Param.CURRENCY, payment.getCurrency() != null ? payment.getCurrency().getIsoCode() : null);

        if (payment.getForeignTransactionId() != null) {
            intent.putExtra(SumUpAPI.Param.FOREIGN_TRANSACTION_ID, payment.getForeignTransactionId());
        }

        if (payment.getTitle() != null) {
            intent.putExtra(SumUpAPI.Param.TITLE, payment.getTitle());
        }

        if (payment.getReceiptPhoneNumber() != null) {
            intent.putExtra(SumUpAPI.Param.RECEIPT_PHONE, payment.getReceiptPhoneNumber());
        }

        if (payment.getReceiptEmailAddress() != null) {
            intent.putExtra(SumUpAPI.Param.RECEIPT_EMAIL, payment.getReceiptEmailAddress());
        }

        if (payment.getAdditionalInfo() != null) {
            intent.putExtra(SumUpAPI.Param.ADDITIONAL_INFO, payment.getAdditionalInfo());
        }

        // This is a Boolean object: null means not requested, so the key is absent rather than
        // false.
        if (payment.isSkipSuccess() != null) {
            intent.putExtra(SumUpAPI.Param.SKIP_SUCCESS_SCREEN, payment.isSkipSuccess());
        }

        if (payment.getTip() != null) {
            intent.putExtra(SumUpAPI.Param.TIP_AMOUNT, payment.getTip());
        }

        return intent;
    }

    /**
     * Performs a logout.
     */
    public static void logout() {
        CoreState.logout();
    }

    /**
     * Clears the stored card terminal settings.
     */
    public static void clearCardTerminalSettings() {
        CoreState.clearCardTerminalSettings();
    }
}

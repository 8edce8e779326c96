package com.fenvevo.merchant.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Builds and starts the intents behind the public {@link SumUpAPI} calls.
 */
final class SumUpAPIHelper {

    private SumUpAPIHelper() {
    }

    /**
     * The checkout intent, addressed to {@link LoadSumUpPaymentsActivity} in this app.
     */
    static Intent getPaymentIntent(Context context) {
        return new Intent(context, LoadSumUpPaymentsActivity.class);
    }

    static void startLoginIntentForResult(Activity activity, Intent loginIntent, int requestCode) {
        activity.startActivityForResult(loginIntent, requestCode);
    }

    static void startPaymentSettingIntentForResult(Activity activity, Intent paymentSettingIntent, int requestCode) {
        activity.startActivityForResult(paymentSettingIntent, requestCode);
    }
}

package com.fenvevo.merchant.ui.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The merchant's dashboard, opened as a static screen with the directive's params as extras.
 */
public class DashboardActivity extends SumUpBaseActivity {

    private static final int REQUEST_CODE_DASHBOARD = 1;

    public static void openForResult(Activity activity, Bundle params) {
        final Intent intent = new Intent(activity, DashboardActivity.class);
        intent.putExtras(params);
        activity.startActivityForResult(intent, REQUEST_CODE_DASHBOARD);
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
    }
}

/*
 * Builds the launch intent with the screen data and transaction code, then on first creation hands
 * both to a SendSmsFragment shown under that fragment's TAG.
 */
package com.fenvevo.merchant.ui.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.ui.Fragments.SendSmsFragment;
import com.fenvevo.merchant.ui.Fragments.SendSmsFragmentBuilder;

/**
 * Hosts the SMS receipt screen for a transaction. The fragment sets the result when the SMS was
 * sent.
 */
public class SendSmsActivity extends SumUpBaseActivity {

    /**
     * createIntent writes these keys and onSafeCreate reads them back, so renaming one side alone
     * leaves the fragment with null values.
     */
    private static final String EXTRA_SCREEN_DATA = "screen_data";
    private static final String EXTRA_TRANSACTION_CODE = "transaction_code";

    public static Intent createIntent(Context context, Screen screenData, String transactionCode) {
        final Intent intent = new Intent(context, SendSmsActivity.class);
        // The Screen travels as a Serializable extra and is cast back from getSerializableExtra
        // when the fragment is built.
        intent.putExtra(EXTRA_SCREEN_DATA, screenData);
        intent.putExtra(EXTRA_TRANSACTION_CODE, transactionCode);
        return intent;
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_fragment_host);

        // After recreation the fragment manager restores the screen.
        if (savedInstanceState == null) {
            // Shown under SendSmsFragment.TAG so getFragment can find it, and not on the back
            // stack, so Back leaves the activity.
            showFragment(SendSmsFragmentBuilder.newSendSmsFragment(
                    (Screen) getIntent().getSerializableExtra(EXTRA_SCREEN_DATA),
                    getIntent().getStringExtra(EXTRA_TRANSACTION_CODE)),
                    SendSmsFragment.TAG, false);
        }
    }
}

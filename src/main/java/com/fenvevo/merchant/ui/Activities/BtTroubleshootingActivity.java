package com.fenvevo.merchant.ui.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fenvevo.merchant.R;

/**
 * Tips for a card reader that could not be reached over Bluetooth. Retry returns RESULT_OK so the
 * caller scans again; Back returns cancelled.
 */
public class BtTroubleshootingActivity extends SumUpBaseActivity {

    /**
     * How much troubleshooting is shown. SHORT: the few checks to try before scanning again.
     */
    public enum Mode {
        SHORT(R.string.sumup_bt_troubleshooting_short);

        private final int mTipsResId;

        Mode(int tipsResId) {
            mTipsResId = tipsResId;
        }
    }

    private static final String EXTRA_MODE = "mode";

    public static Intent createIntent(Context context, Mode mode) {
        final Intent intent = new Intent(context, BtTroubleshootingActivity.class);
        intent.putExtra(EXTRA_MODE, mode);
        return intent;
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_bt_troubleshooting);
        final Mode mode = (Mode) getIntent().getSerializableExtra(EXTRA_MODE);
        ((TextView) findViewById(R.id.bt_troubleshooting_tips)).setText(mode.mTipsResId);
        findViewById(R.id.bt_troubleshooting_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
    }
}

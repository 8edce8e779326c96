package com.fenvevo.merchant.ui.Activities;

import android.os.Bundle;

/**
 * Shows a transaction's state over the previous screen; ThemeUtils gives it the transparent theme.
 */
public class TransactionStateActivity extends SumUpBaseActivity {

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
    }
}

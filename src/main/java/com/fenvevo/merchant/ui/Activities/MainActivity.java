package com.fenvevo.merchant.ui.Activities;

import android.os.Bundle;

/**
 * The app's main screen; ThemeUtils gives it the theme without an action bar.
 */
public class MainActivity extends SumUpBaseActivity {

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
    }
}

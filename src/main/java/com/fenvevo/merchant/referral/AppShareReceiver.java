package com.fenvevo.merchant.referral;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenvevo.merchant.CoreState;

/**
 * Receives the broadcast that a share chooser (Intent.createChooser with an IntentSender) sends
 * once the user has picked an app, and posts it on the bus as an AppSharedEvent.
 */
public class AppShareReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        CoreState.getBus().post(new AppSharedEvent());
    }
}

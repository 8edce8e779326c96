package com.fenvevo.merchant.ui.Activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.controllers.PinPlusBTSmartDiscoveryController;
import com.fenvevo.merchant.events.PinPlusBluetoothScanResultEvent;
import com.fenvevo.merchant.helpers.ProgressDialogHelper;
import com.fenvevo.merchant.helpers.ScannedPinPlusBluetoothDevice;
import com.fenvevo.merchant.managers.PreferencesManager;
import com.fenvevo.merchant.ui.Fragments.PinPlusNoAudioCableFragment;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderType;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Sets up the PIN+ reader's connection mode. While no audio cable is plugged in it asks for one and
 * offers Bluetooth instead. Once the cable is in (the mode becomes CABLE), or the mode was
 * switched, it returns RESULT_OK so the caller looks for the reader again; Back returns cancelled.
 * The Air on Bluetooth Smart is set up by a scan for its services instead.
 */
public class PinPlusSetupActivity extends SumUpBaseActivity {

    /**
     * Shown while the Air is looked for; null in the audio cable setup.
     */
    private Dialog mAirScanDialog;

    /**
     * The headset plug broadcast is sticky, so registering delivers the current state at once.
     */
    private final BroadcastReceiver mHeadsetPlugReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra("state", 0) == 1) {
                CoreState.Instance().getUserPreferences().setPinPlusGmxConnectionMode(ConnectionMode.CABLE);
                // The checkout installed no jack listener for a reader not yet on the cable.
                CoreState.Instance().get(ReaderLibManager.class).installHotPlugListener();
                PinPlusSetupActivity.this.setResult(Activity.RESULT_OK);
                finish();
            }
        }
    };

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_fragment_host);

        if (CoreState.isPinPlusAirSelected() && CoreState.isBluetoothReaderSelected()) {
            CoreState.getBus().register(this);
            mAirScanDialog = ProgressDialogHelper.getDialog(this, R.string.sumup_read_card_searching);
            PinPlusBTSmartDiscoveryController.getInstance().startScan(ReaderType.PINPLUS_AIR);
        } else if (savedInstanceState == null) {
            showFragment(new PinPlusNoAudioCableFragment(), false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mAirScanDialog == null) {
            registerReceiver(mHeadsetPlugReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mAirScanDialog == null) {
            unregisterReceiver(mHeadsetPlugReceiver);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAirScanDialog != null) {
            CoreState.getBus().unregister(this);
        }
    }

    /**
     * The Air's scan: the first Air found is kept and the caller looks for it again. With none
     * found, the troubleshooting screen takes this screen's place and answers the caller.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAirScanResult(PinPlusBluetoothScanResultEvent event) {
        mAirScanDialog.dismiss();
        if (event.getDevices().isEmpty()) {
            startActivity(BtTroubleshootingActivity.createIntent(this, BtTroubleshootingActivity.Mode.SHORT)
                    .addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
        } else {
            ScannedPinPlusBluetoothDevice air = event.getDevices().get(0);
            CoreState.Instance().getUserPreferences().setPinPlusBluetoothDeviceName(ReaderType.PINPLUS_AIR, air.getName());
            CoreState.Instance().getUserPreferences().setPinPlusAirBtSmartAddress(air.getAddress());
            setResult(Activity.RESULT_OK);
        }
        finish();
    }

    /**
     * The close button of the setup screens: leaves the setup as Back does.
     */
    public void onCloseClick(View view) {
        finish();
    }

    /**
     * Switches the PIN+ between Bluetooth Smart and the audio cable, then returns to the caller. A
     * mode not set yet becomes Bluetooth Smart.
     */
    public void switchGmxConnectionMode() {
        final PreferencesManager preferences = CoreState.Instance().getUserPreferences();
        preferences.setPinPlusGmxConnectionMode(preferences.getPinPlusGmxConnectionMode() == ConnectionMode.BLUETOOTH_SMART
                ? ConnectionMode.CABLE
                : ConnectionMode.BLUETOOTH_SMART);
        setResult(Activity.RESULT_OK);
        finish();
    }
}

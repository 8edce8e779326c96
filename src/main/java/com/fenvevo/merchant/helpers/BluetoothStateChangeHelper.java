/*
 * Changes the Bluetooth radio through BluetoothHelper and reports back once the adapter broadcasts
 * STATE_ON. Each call that has to wait registers a receiver for adapter state changes on the
 * application context. That receiver unregisters itself at STATE_ON and then runs the callback.
 */
package com.fenvevo.merchant.helpers;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.fenvevo.merchant.CoreState;

/**
 * This class is responsible for calling the specified callback when
 * the Bluetooth State has changed to the desired one
 */
public class BluetoothStateChangeHelper {

    public interface Callback {
        void onComplete();
    }

    /**
     * Cycles the radio. A running adapter is switched off and, once STATE_OFF arrives, switched on
     * again after one second; a stopped adapter is simply switched on. The caller's thread must
     * have a Looper, because the Handler below is bound to it.
     */
    public static void toggleBluetooth(final BluetoothHelper bluetoothHelper, final Callback callback) {
        final Handler handler = new Handler();

        if (bluetoothHelper.isBluetoothEnabled()) {
            bluetoothHelper.disableBluetooth();
        } else {
            bluetoothHelper.enableBluetooth();
        }

        BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            // The 1000 ms pause runs on the caller's looper before the radio is
                            // enabled again.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    bluetoothHelper.enableBluetooth();
                                }
                            }, 1000);
                            break;
                        case BluetoothAdapter.STATE_ON:
                            try {
                                // Unregistering throws IllegalArgumentException if the receiver is
                                // already gone. That is ignored so the callback still runs.
                                CoreState.Instance().getContext().unregisterReceiver(this);
                            } catch (IllegalArgumentException e) {
                                // receiver is not registered anymore, ignore
                            }

                            callback.onComplete();
                            break;
                        default:
                            break;
                    }
                }
            }
        };

        // The callback depends on a STATE_ON broadcast arriving through this receiver.
        // Intermediate states such as STATE_TURNING_ON fall through to default.
        IntentFilter bluetoothFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        CoreState.Instance().getContext().registerReceiver(bluetoothReceiver, bluetoothFilter);
    }

    /**
     * If the radio is already on, calls back at once without registering a receiver. Otherwise it
     * enables the radio and waits for STATE_ON.
     */
    public static void turnBluetoothOn(final BluetoothHelper bluetoothHelper, final Callback callback) {
        if (bluetoothHelper.isBluetoothEnabled()) {
            callback.onComplete();
            return;
        }

        bluetoothHelper.enableBluetooth();

        BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch (state) {
                        case BluetoothAdapter.STATE_ON:
                            try {
                                CoreState.Instance().getContext().unregisterReceiver(this);
                            } catch (IllegalArgumentException e) {
                                // receiver is not registered anymore, ignore
                            }

                            callback.onComplete();
                            break;
                        default:
                            break;
                    }
                }
            }
        };

        IntentFilter bluetoothFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        CoreState.Instance().getContext().registerReceiver(bluetoothReceiver, bluetoothFilter);
    }
}

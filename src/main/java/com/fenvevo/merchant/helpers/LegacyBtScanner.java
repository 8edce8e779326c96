/*
 * Scans for BLE devices through the adapter's older startLeScan API, with this class as the
 * callback. Each advertisement is parsed into service UUIDs and passed on through onNewResult. The
 * UUIDs, the previous address and the adapter come from BaseBtSmartScanner.
 */
package com.fenvevo.merchant.helpers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.util.BluetoothUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

public class LegacyBtScanner extends BaseBtSmartScanner implements BluetoothAdapter.LeScanCallback {


    public LegacyBtScanner(@NonNull List<UUID> servicesUuids,
                           @Nullable String prevAddress) {
        super(servicesUuids, prevAddress);
    }

    @Override
    protected void start() {
        if (mBluetoothAdapter == null) {
            // With no adapter, start and stop just log and return, so the caller goes on as though
            // the scan had started or stopped.
            Log.w("Device supports Bluetooth, but no adapter is available. Handling like scan is started.");
            return;
        }
        mBluetoothAdapter.startLeScan(this);
    }

    @Override
    protected void stop() {
        if (mBluetoothAdapter == null) {
            Log.w("Device supports Bluetooth, but no adapter is available. Handling like scan is stopped.");
            return;
        }
        mBluetoothAdapter.stopLeScan(this);
    }

    @Override
    public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] advData) {

        // The HashSet removes duplicate UUIDs but loses their order, so get(0) below is any one of
        // the advertised UUIDs.
        List<UUID> discoveredServicesUuids =
                new ArrayList<>(new HashSet<>(BluetoothUtils.parseUUIDs(advData)));

        // Advertisements with no parseable service UUIDs are ignored.
        if (discoveredServicesUuids.size() > 0 ) {
            // Once a previous address is known, only that device is reported, whatever its UUIDs.
            if (mPreviousAddress != null) {
                if (mPreviousAddress.equals(bluetoothDevice.getAddress())) {
                    onNewResult(bluetoothDevice, rssi, discoveredServicesUuids.get(0));
                }
                //it parsed and not matching and not empty? skip it.
                return;
            }

            // Every advertised UUID must be wanted. For example, with [A, B] wanted, an
            // advertisement of [A, C] is dropped.
            if (mServicesUuids.containsAll(discoveredServicesUuids)) {
                onNewResult(bluetoothDevice, rssi, discoveredServicesUuids.get(0));
            }
        }
    }
}

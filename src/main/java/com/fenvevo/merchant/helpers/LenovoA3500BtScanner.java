/*
 * Works like LegacyBtScanner, except that advertisements with no parseable service UUIDs are not
 * ignored. In that case the result is reported with a null UUID.
 */
package com.fenvevo.merchant.helpers;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenvevo.merchant.util.BluetoothUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

public class LenovoA3500BtScanner extends LegacyBtScanner {

    public LenovoA3500BtScanner(@NonNull List<UUID> servicesUuids,
                                @Nullable String prevAddress) {
        super(servicesUuids, prevAddress);
    }

    @Override
    public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] advData) {

        List<UUID> discoveredServicesUuids =
                new ArrayList<>(new HashSet<>(BluetoothUtils.parseUUIDs(advData)));

        if (mPreviousAddress != null) {
            if (mPreviousAddress.equals(bluetoothDevice.getAddress())) {
                // A known device is reported even when it advertises no UUID.
                onNewResult(bluetoothDevice, rssi, !discoveredServicesUuids.isEmpty() ? discoveredServicesUuids.get(0) : null);
            }
            return;
        }

        // containsAll on an empty list is true, so with no previous address, any device whose
        // advertisement gives no UUIDs is reported with a null UUID.
        if (mServicesUuids.containsAll(discoveredServicesUuids)) {
            onNewResult(bluetoothDevice, rssi, !discoveredServicesUuids.isEmpty() ? discoveredServicesUuids.get(0) : null);
        }
    }
}

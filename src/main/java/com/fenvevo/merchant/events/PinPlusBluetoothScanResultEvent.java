/*
 * Carries the PinPlus devices found by a Bluetooth scan to bus subscribers.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.helpers.ScannedPinPlusBluetoothDevice;

import java.util.ArrayList;

public class PinPlusBluetoothScanResultEvent {

    private final ArrayList<ScannedPinPlusBluetoothDevice> mDevices;

    public PinPlusBluetoothScanResultEvent(ArrayList<ScannedPinPlusBluetoothDevice> mDevices) {
        // The list is stored as given, not copied, so later changes by the poster are visible
        // through getDevices.
        this.mDevices = mDevices;
    }

    public ArrayList<ScannedPinPlusBluetoothDevice> getDevices() {
        return mDevices;
    }

    @Override
    public String toString() {
        // The label uses the short name PinPlusBTScanResultEvent.
        return "PinPlusBTScanResultEvent{" +
                "mDevices=" + mDevices +
                '}';
    }
}

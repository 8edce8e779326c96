package com.fenvevo.merchant;

import android.os.Build;

import com.fenvevo.merchant.helpers.BluetoothHelper;
import com.fenvevo.merchant.helpers.BtSmartScanner;
import com.fenvevo.merchant.helpers.LegacyBtScanner;
import com.fenvevo.merchant.helpers.LenovoA3500BtScanner;
import com.fenvevo.merchant.helpers.ModernBtSmartScanner;

import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

/**
 * Picks the Bluetooth Smart scanner that works on this phone.
 */
public class BtSmartScannerFactory {

    /**
     * The Lenovo A3500 models advertise readers without their service UUIDs.
     */
    private static final String LENOVO_A3500_MODEL_PREFIX = "Lenovo A3500";

    private final BluetoothHelper mBluetoothHelper;

    @Inject
    public BtSmartScannerFactory(BluetoothHelper bluetoothHelper) {
        mBluetoothHelper = bluetoothHelper;
    }

    /**
     * A previous address limits the scan to that one reader; null scans for all readers offering
     * one of the services.
     */
    public BtSmartScanner create(List<UUID> serviceUuids, String previousAddress) {
        if (Build.MODEL != null && Build.MODEL.startsWith(LENOVO_A3500_MODEL_PREFIX)) {
            return new LenovoA3500BtScanner(serviceUuids, previousAddress);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new ModernBtSmartScanner(mBluetoothHelper, serviceUuids, previousAddress);
        }
        return new LegacyBtScanner(serviceUuids, previousAddress);
    }
}

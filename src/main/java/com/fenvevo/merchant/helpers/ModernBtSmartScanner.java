/*
 * Scans for BLE devices through BluetoothLeScanner, filtering by the previous address or by the
 * wanted service UUIDs. Results are passed to onNewResult from BaseBtSmartScanner. When the scan
 * fails to register, it stops the scan, toggles Bluetooth through BluetoothHelper and starts
 * again, once per instance.
 */
package com.fenvevo.merchant.helpers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenvevo.android.logging.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ModernBtSmartScanner extends BaseBtSmartScanner {

    private BluetoothLeScanner mLeScanner;
    private ScanCallback mScanCallback;
    /**
     * Set before the toggle and never cleared here, so a second registration failure aborts the
     * scan instead of toggling again.
     */
    private boolean mIsBluetoothToggled;
    private BluetoothHelper mBluetoothHelper;

    public ModernBtSmartScanner(BluetoothHelper bluetoothHelper,
                                @NonNull List<UUID> servicesUuids,
                                @Nullable String prevAddress) {
        super(servicesUuids, prevAddress);
        mBluetoothHelper = bluetoothHelper;
    }

    @Override
    protected void start() {
        // An adapter that is missing or not fully on makes start skip the scan. mScanCallback then
        // stays null, and stop sees that.
        if (!isAdapterOn()) {
            Log.w("Adapter was turned off before start. Skipping.");
            return;
        }
        mLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        // Low-latency mode scans fastest and uses the most power.
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

        List<ScanFilter> filters = new ArrayList<>();

        // The filters passed to the scanner are alternatives: a result that matches any one of
        // them is reported. A known address therefore narrows the scan to one device, while the
        // UUID filters accept any wanted service.
        if (mPreviousAddress != null) {
            filters.add(new ScanFilter.Builder().setDeviceAddress(mPreviousAddress).build());
        } else {
            for (UUID uuid : mServicesUuids) {
                filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());
            }
        }

        mScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // Results whose scan record lists no service UUIDs are dropped; otherwise only the
                // first listed UUID is passed on.
                if (result.getScanRecord().getServiceUuids() == null) {
                    return;
                }
                onNewResult(result.getDevice(), result.getRssi(), result.getScanRecord().getServiceUuids().get(0).getUuid());
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                for (ScanResult result : results) {
                    if (result.getScanRecord().getServiceUuids() != null) {
                        onNewResult(result.getDevice(), result.getRssi(), result.getScanRecord().getServiceUuids().get(0).getUuid());
                    }
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                // Registration failure is the only error code that leads to the toggle-and-restart
                // path.
                if (errorCode == SCAN_FAILED_APPLICATION_REGISTRATION_FAILED && !mIsBluetoothToggled) {
                    stopScan(new BtSmartScanner.ScanStopListener() {
                        @Override
                        public void onScanStopped() {
                            mIsBluetoothToggled = true;
                            BluetoothStateChangeHelper.toggleBluetooth(mBluetoothHelper, new BluetoothStateChangeHelper.Callback() {
                                @Override
                                public void onComplete() {
                                    // Restarts with the callback the caller gave to the first
                                    // scan.
                                    startScan(mCallback);
                                }
                            });
                        }
                    });
                } else {
                    // Any other error, or a registration failure after Bluetooth was already
                    // toggled, ends the scan.
                    abortScan();
                }
            }

        };
        mLeScanner.startScan(filters, settings, mScanCallback);
    }

    @Override
    protected void stop() {
        // A scan that start() skipped has nothing to stop, even if the adapter is on by now.
        if (mScanCallback == null) {
            return;
        }
        // If the adapter is off, stop returns without calling stopScan and leaves mScanCallback
        // set.
        if (!isAdapterOn()) {
            Log.w("Adapter was turned off while scanning. Skipping.");
            return;
        }
        mLeScanner.stopScan(mScanCallback);
        // Clearing the callback makes a second stop return early.
        mScanCallback = null;
    }

    private boolean isAdapterOn() {
        return mBluetoothAdapter != null && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON;
    }
}

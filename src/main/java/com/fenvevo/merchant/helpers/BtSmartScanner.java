package com.fenvevo.merchant.helpers;

import java.util.List;

/**
 * Scans for Bluetooth Smart card readers. Both calls must come from the main thread.
 */
public interface BtSmartScanner {

    /**
     * Gets the readers found, strongest signal first; the list may be empty.
     */
    interface Callback {
        void onScanResult(List<ScannedPinPlusBluetoothDevice> devices);
    }

    interface ScanStopListener {
        void onScanStopped();
    }

    void startScan(Callback callback);

    void stopScan(ScanStopListener scanStopListener);
}

/*
 * A lazily created singleton runs one Bluetooth Smart scan at a time for a PinPlus Air or Gmx
 * reader. startScan picks the service UUIDs for the reader type, builds a scanner through the
 * injected factory and registers itself as that scanner's callback. onScanResult splits the found
 * devices into known devices (those with a service UUID) and unknown ones, then finishScan clears
 * the running flag and sends results. Results either go out as a PinPlusBluetoothScanResultEvent
 * on the bus or, when Bluetooth is reported broken, take a fallback that saves an unknown device's
 * address and starts reader detection. mIsScanRunning links startScan, stopScan, abortScan and the
 * result callback.
 */
package com.fenvevo.merchant.controllers;

import android.bluetooth.BluetoothDevice;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.BtSmartScannerFactory;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Network.rpcActions.rpcActionLog;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.events.PinPlusBluetoothScanResultEvent;
import com.fenvevo.merchant.helpers.BluetoothHelper;
import com.fenvevo.merchant.helpers.BtSmartScanner;
import com.fenvevo.merchant.helpers.ScannedPinPlusBluetoothDevice;
import com.fenvevo.merchant.helpers.ScannedUnkownBTDevice;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.util.BluetoothUtils;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.pinplus.transport.BtSmartAirTransport;
import com.fenvevo.readerlib.pinplus.transport.BtSmartGmxTransport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton allowing scanning for the PinPlus Air or PinPlus Gmx via Bluetooth Smart.
 */
public class PinPlusBTSmartDiscoveryController implements BtSmartScanner.Callback {
    /**
     * Called once a running scan has stopped, or right away when there was nothing to stop.
     */
    public interface ScanAbortListener {
        void onScanAborted();
    }

    /**
     * Created on the first getInstance call; abortScan reads it without ever creating it.
     */
    private static PinPlusBTSmartDiscoveryController sInstance;

    @Inject
    ReaderLibManager mReaderLibManager;
    @Inject
    BluetoothHelper mBluetoothHelper;
    @Inject
    BtSmartScannerFactory mBtSmartScannerFactory;
    @Inject
    EventTracker mTracker;

    /**
     * Replaced on every startScan, so stopScan always stops the scanner of the latest scan.
     */
    private BtSmartScanner mBtSmartScanner;

    private List<UUID> mServiceUuids;

    /**
     * Set by startScan and cleared by the result callback or by the scanner's stop confirmation.
     */
    private boolean mIsScanRunning;

    private String mPreviousAddress;

    private ArrayList<ScannedPinPlusBluetoothDevice> mMeasuredDevices;

    private ArrayList<ScannedUnkownBTDevice> mMeasuredUnknownDevices;

    private ReaderType mReaderType;

    public static synchronized PinPlusBTSmartDiscoveryController getInstance() {
        if (sInstance == null) {
            sInstance = new PinPlusBTSmartDiscoveryController();
        }
        return sInstance;
    }

    /**
     * With no instance or no running scan, the listener runs synchronously; otherwise it runs only
     * after the scanner confirms the stop. A null listener is allowed on every path.
     */
    public static void abortScan(final ScanAbortListener scanAbortListener) {
        if (sInstance == null) {
            if (scanAbortListener != null) {
                scanAbortListener.onScanAborted();
                return;
            }
            return;
        }

        if (sInstance.mIsScanRunning) {
            sInstance.stopScan(scanAbortListener);
        } else {
            if (scanAbortListener != null) {
                scanAbortListener.onScanAborted();
            }
        }
    }

    private PinPlusBTSmartDiscoveryController() {
        CoreState.Instance().inject(this);
    }

    public void startScan(ReaderType readerType) {
        startScan(readerType, null);
    }

    /**
     * previousAddress may be null, which is what the one-argument overload passes.
     */
    public void startScan(final ReaderType readerType, final String previousAddress) {
        if (mIsScanRunning) {
            Log.e("Scan is already running, aborting previous scan!");
            mTracker.event("debug", "bt_scan_already_running");
            sendLogToBackend(readerType);

            // The restart waits for the old scanner's stop confirmation, so the new scan begins
            // only after the flag has been cleared; each such collision is also tracked and logged
            // to the backend first.
            stopScan(new ScanAbortListener() {
                @Override
                public void onScanAborted() {
                    startScan(readerType, previousAddress);
                }
            });
            return;
        }

        mIsScanRunning = true;
        mPreviousAddress = previousAddress;
        mReaderType = readerType;

        // Every reader type other than PINPLUS_AIR takes the Gmx UUIDs and the unbonding step.
        if (mReaderType == ReaderType.PINPLUS_AIR) {
            mServiceUuids = BtSmartAirTransport.PINPLUS_AIR_SERVICE_UUIDS;
        } else {
            mServiceUuids = BtSmartGmxTransport.PINPLUS_GMX_SERVICE_UUIDS;
            unbondGmxReaders();
        }

        // Fresh lists per scan keep results from an earlier scan out of this one.
        mMeasuredDevices = new ArrayList<>();
        mMeasuredUnknownDevices = new ArrayList<>();

        mBtSmartScanner = mBtSmartScannerFactory.create(mServiceUuids, mPreviousAddress);
        mBtSmartScanner.startScan(this);
    }

    /**
     * Removes the bond of each paired device whose name starts with "Pin+"; devices with a null
     * name are skipped.
     */
    private void unbondGmxReaders() {
        for (BluetoothDevice pairedDevice : mBluetoothHelper.getBondedDevices()) {
            if (pairedDevice.getName() != null && pairedDevice.getName().startsWith("Pin+")) {
                mBluetoothHelper.removeBond(pairedDevice);
            }
        }
    }

    /**
     * Posts a JSON log whose single key holds the reader type's string; a JSONException is only
     * printed, and the caller continues.
     */
    private void sendLogToBackend(final ReaderType readerType) {
        final JSONObject log = new JSONObject();
        try {
            log.put("bt_scan_already_running", readerType.toString());
            rpcManager.Instance().postAction(new rpcActionLog(log));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void finishScan() {
        mIsScanRunning = false;
        sendResults();
    }

    /**
     * Only called while a scan is running, so mBtSmartScanner has been created by startScan.
     */
    private void stopScan(final ScanAbortListener scanAbortListener) {
        mBtSmartScanner.stopScan(new BtSmartScanner.ScanStopListener() {
            @Override
            public void onScanStopped() {
                mIsScanRunning = false;
                if (scanAbortListener != null) {
                    scanAbortListener.onScanAborted();
                }
            }
        });
    }

    /**
     * Known devices are sorted by their own natural ordering before either path; unknown devices
     * are sorted only in the broken-Bluetooth path.
     */
    public void sendResults() {
        Collections.sort(mMeasuredDevices);
        if (BluetoothUtils.isBTBroken()) {
            handleBrokenBT();
        } else {
            reportScanResult(mMeasuredDevices);
        }
    }

    private void reportScanResult(ArrayList<ScannedPinPlusBluetoothDevice> foundDevices) {
        CoreState.getBus().post(new PinPlusBluetoothScanResultEvent(foundDevices));
    }

    /**
     * Relies on ScannedUnkownBTDevice equality to drop duplicates, whereas addDeviceToList keeps
     * every entry.
     */
    private synchronized void addDeviceToUnknownList(ScannedUnkownBTDevice device) {
        if (!mMeasuredUnknownDevices.contains(device)) {
            mMeasuredUnknownDevices.add(device);
        }
    }

    private synchronized void addDeviceToList(ScannedPinPlusBluetoothDevice device) {
        mMeasuredDevices.add(device);
    }

    /**
     * Known devices win whenever any were found, and an empty scan reports an empty list. With no
     * known devices but unknown ones such as [B, A] sorting to [A, B], A's address is saved for
     * the current reader type and detection runs instead of posting an event.
     */
    private void handleBrokenBT() {
        if (!mMeasuredDevices.isEmpty()) {
            reportScanResult(mMeasuredDevices);
        } else {
            if (mMeasuredUnknownDevices.isEmpty()) {
                reportScanResult(mMeasuredDevices);
            } else {
                Collections.sort(mMeasuredUnknownDevices);
                if (mReaderType == ReaderType.PINPLUS_GMX) {
                    CoreState.Instance().getUserPreferences().setPinPlusGmxBtSmartAddress(mMeasuredUnknownDevices.get(0).getAddress());
                } else if (mReaderType == ReaderType.PINPLUS_AIR) {
                    CoreState.Instance().getUserPreferences().setPinPlusAirBtSmartAddress(mMeasuredUnknownDevices.get(0).getAddress());
                }

                mReaderLibManager.detectCardReader(mReaderType, ConnectionMode.BLUETOOTH_SMART);
            }
        }
    }

    /**
     * Devices without a service UUID are kept only as address and RSSI in the unknown list.
     */
    @Override
    public void onScanResult(final List<ScannedPinPlusBluetoothDevice> foundDevices) {
        mIsScanRunning = false;

        for (ScannedPinPlusBluetoothDevice btDevice : foundDevices) {
            if (btDevice.getServiceUUID() != null) {
                addDeviceToList(btDevice);
            } else {
                addDeviceToUnknownList(new ScannedUnkownBTDevice(btDevice.getAddress(), btDevice.getRssi()));
            }
        }
        finishScan();
    }

}

/*
 * Runs a Bluetooth scan for card readers in rounds of three seconds and hands the collected
 * devices to a callback. startScan, on the main thread, starts a dedicated scanner thread, a
 * main-thread timeout and a Bluetooth state receiver, then has the subclass's start begin scanning
 * on that thread. Subclasses report hits through onNewResult, and the hits are filtered and
 * collected on the scanner thread. When the timeout or abortScan calls stopScan, handleStop runs
 * stop on the scanner thread and posts the listener back to the main thread. With this scanner as
 * listener, onScanStopped either delivers the sorted devices or starts another round, up to five
 * rounds.
 */
package com.fenvevo.merchant.helpers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public abstract class BaseBtSmartScanner implements Handler.Callback, BtSmartScanner, BtSmartScanner.ScanStopListener {
    /**
     * Length of one scan round: the runnable posted in installTimeout stops the round after this
     * many milliseconds.
     */
    private static final int SCAN_PERIOD = 3000; // scanning for devices in ms

    protected BluetoothAdapter mBluetoothAdapter;
    protected List<UUID> mServicesUuids;
    /**
     * Hits are kept across rounds until onScanStopped delivers and clears them. The set is filled
     * on the scanner thread and read on the main thread after handleStop has run. Whether two hits
     * are duplicates is decided by the device class's equals.
     */
    private final Set<ScannedPinPlusBluetoothDevice> mDevices = new HashSet<ScannedPinPlusBluetoothDevice>();
    private Handler mHandler;
    private HandlerThread mHandlerThread;
    private static final int MSG_START = 1;
    private static final int MSG_NEW_RESULT = 2;
    private static final int MSG_STOP = 3;

    private Handler mTimeoutHandler;

    private int mScanCount;
    private boolean mIsScanning;
    protected BtSmartScanner.Callback mCallback;
    protected String mPreviousAddress;
    /**
     * Hits weaker than this are dropped: a hit at -90 is ignored, while hits at -85 or -70 are
     * kept.
     */
    private static final int RSSI_THRESHOLD = -85;
    /**
     * Caps a search with no hits at 5 rounds, so 5 × 3000 ms = 15 seconds pass before an empty
     * list is delivered.
     */
    private static final int MAX_SCAN_ATTEMPTS = 5;

    private BluetoothReceiver mBluetoothReceiver;
    /**
     * Set by abortScan so that the next onScanStopped delivers at once instead of starting another
     * round. startScan clears it.
     */
    private boolean mIsAborted;
    private BtSmartScanner.ScanStopListener mScanStopListener;

    protected BaseBtSmartScanner(List<UUID> servicesUuids, String previousAddress) {
        mServicesUuids = servicesUuids;
        mPreviousAddress = previousAddress;
        BluetoothManager bluetoothManager = (BluetoothManager) CoreState.Instance().getContext().getSystemService(
                Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
    }

    /**
     * Must run on the main thread. Each call builds a new thread and new handlers, because
     * handleStop quits the previous thread and nulls both handlers.
     */
    public synchronized void startScan(BtSmartScanner.Callback callback) {
        ensureMainThread();

        if (mIsScanning) {
            Log.w("Scanning already in progress");
            return;
        }
        mIsScanning = true;
        mCallback = callback;

        mHandlerThread = new HandlerThread("BT-Scanner");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper(), this);

        // A Handler built without a looper uses the calling thread's looper, which
        // ensureMainThread has made the main one.
        mTimeoutHandler = new Handler();

        mIsAborted = false;
        // The timeout is set up before MSG_START is sent, so a round still ends after SCAN_PERIOD
        // even if the subclass's start never reports a hit.
        installTimeout();

        registerBluetoothReceiver();

        // start scanning
        mHandler.obtainMessage(MSG_START, callback).sendToTarget();
    }

    public synchronized void stopScan(BtSmartScanner.ScanStopListener scanStopListener) {
        ensureMainThread();

        // The receiver is registered only while scanning, so returning here keeps
        // unregisterReceiver from running for a receiver that is already unregistered, which would
        // throw.
        if (!mIsScanning) {
            Log.w("Scanning already stopped");
            // A round's stop may still be on its way to onScanStopped: without a callback it
            // restarts nothing.
            mCallback = null;
            scanStopListener.onScanStopped();
            return;
        }
        mIsScanning = false;
        mScanStopListener = scanStopListener;

        unregisterBluetoothReceiver();

        // If the scanner thread is gone, no MSG_STOP can be handled, so the listener is called
        // directly and stop is never run.
        if (mHandlerThread != null && mHandlerThread.isAlive()) {
            mHandler.obtainMessage(MSG_STOP).sendToTarget();
        } else {
            Log.e("BT-Scanner randomly died");
            scanStopListener.onScanStopped();
        }
    }

    // this is our own ScanStopListener interface
    @Override
    public void onScanStopped() {
        // A null callback means the results were already delivered or stopScan ran while idle, so
        // nothing is reported or restarted.
        if (mCallback != null) {
            mScanCount++;
            // For example, a hit found in round 2 ends the search with mScanCount at 2, which is
            // then reset to 0. With no hits, rounds 1 to 4 restart and round 5 delivers an empty
            // list.
            if (mIsAborted || !mDevices.isEmpty() || mScanCount == MAX_SCAN_ATTEMPTS) {
                ArrayList<ScannedPinPlusBluetoothDevice> sortedReaders = new ArrayList<ScannedPinPlusBluetoothDevice>(mDevices);
                Collections.sort(sortedReaders);
                mCallback.onScanResult(sortedReaders);
                mCallback = null;
                mScanCount = 0;
                mDevices.clear();
            } else {
                // Starts a full new round with a new thread, timeout and receiver. mDevices is
                // empty in this branch, so nothing carries over.
                startScan(mCallback);
            }
        }
    }

    private void installTimeout() {
        mTimeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mIsScanning) {
                    stopScan(BaseBtSmartScanner.this);
                }
            }
        }, SCAN_PERIOD);
    }

    private void ensureMainThread() {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new IllegalStateException("Must be called from main thread");
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        new StringBuilder().append("handleMessage: ").append(translateMessage(message.what));

        switch (message.what) {
            case MSG_START:
                start();
                return true;

            case MSG_NEW_RESULT:
                handleNewResult((ScannedPinPlusBluetoothDevice) message.obj);
                return true;

            case MSG_STOP:
                handleStop();
                return true;
        }

        return false;
    }

    /**
     * Used only to label the message. Any value other than the three message constants throws
     * IllegalStateException.
     */
    private String translateMessage(final int what) {
        switch (what) {
            case MSG_START:
                return "MSG_START";

            case MSG_NEW_RESULT:
                return "MSG_NEW_RESULT";

            case MSG_STOP:
                return "MSG_STOP";
        }

        throw new IllegalStateException("unknown message: " + what);
    }

    /**
     * Called on the scanner thread for MSG_START. The subclass begins scanning and reports each
     * hit through onNewResult.
     */
    protected abstract void start();

    protected abstract void stop();

    /**
     * Subclasses may call this from any thread. The hit is handed to the scanner thread as a
     * message, and hits after stopScan are dropped. Synchronized with stopScan and handleStop, so
     * mIsScanning and mHandler are read together.
     */
    protected synchronized void onNewResult(BluetoothDevice device, int rssi, UUID serviceUuid) {
        // After stopScan clears mIsScanning, handleStop may already have nulled mHandler, so the
        // flag is checked first under the same lock.
        if (mIsScanning) {
            ScannedPinPlusBluetoothDevice scannedPinPlusBluetoothDevice
                    = new ScannedPinPlusBluetoothDevice(device.getName(), device.getAddress(), serviceUuid, rssi);
            mHandler.obtainMessage(MSG_NEW_RESULT, scannedPinPlusBluetoothDevice).sendToTarget();
        }
    }

    private void handleNewResult(ScannedPinPlusBluetoothDevice scannedPinPlusBluetoothDevice) {
        // A hit counts only if it has both a name and an address and a signal at or above
        // RSSI_THRESHOLD.
        if (scannedPinPlusBluetoothDevice.getName() != null && scannedPinPlusBluetoothDevice.getAddress() != null) {
            if (scannedPinPlusBluetoothDevice.getRssi() >= RSSI_THRESHOLD) {
                // add returns false for a device equal to one already held, so repeated sightings
                // count once.
                if (mDevices.add(scannedPinPlusBluetoothDevice)) {
                    new StringBuilder().append("Card reader detected: ").append(scannedPinPlusBluetoothDevice.getName())
                                       .append("/").append(scannedPinPlusBluetoothDevice.getAddress())
                                       .append(" - RSSI ").append(scannedPinPlusBluetoothDevice.getRssi())
                                       .append("- UUID ").append(scannedPinPlusBluetoothDevice.getServiceUUID());
                } else {
                    new StringBuilder().append(scannedPinPlusBluetoothDevice.getName()).append("/")
                                       .append(scannedPinPlusBluetoothDevice.getAddress())
                                       .append(" already detected, ignoring");
                }
            } else {
                new StringBuilder().append("PIN+ signal below threshold for ")
                                   .append(scannedPinPlusBluetoothDevice.getName())
                                   .append("/").append(scannedPinPlusBluetoothDevice.getAddress())
                                   .append(" with ").append(scannedPinPlusBluetoothDevice.getRssi());
            }
        } else {
            Log.e("Device information incomplete");
        }
    }

    /**
     * Runs on the scanner thread for MSG_STOP. Clearing both queues first drops the pending
     * timeout and any MSG_NEW_RESULT queued before the stop.
     */
    private synchronized void handleStop() {
        // make sure no other messages get through in this thread
        mTimeoutHandler.removeCallbacksAndMessages(null);
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
        mTimeoutHandler = null;

        stop();

        // notify in the main thread about the result
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mScanStopListener.onScanStopped();
                mScanStopListener = null;
            }
        });

        mHandlerThread.quit();
        mHandlerThread = null;
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread and abortScan passes
     * ensureMainThread.
     */
    protected void registerBluetoothReceiver() {
        mBluetoothReceiver = new BluetoothReceiver();
        IntentFilter bluetoothFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        CoreState.Instance().getContext().registerReceiver(mBluetoothReceiver, bluetoothFilter);
    }

    protected void unregisterBluetoothReceiver() {
        CoreState.Instance().getContext().unregisterReceiver(mBluetoothReceiver);
        mBluetoothReceiver = null;
    }

    /**
     * Ends the round early and forces delivery of whatever was found so far, even an empty list.
     */
    protected void abortScan() {
        mIsAborted = true;
        stopScan(this);
    }

    private class BluetoothReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_TURNING_OFF:
                    case BluetoothAdapter.STATE_OFF:
                        abortScan();
                        break;
                    default:
                        break;
                }
            }
        }
    }

}

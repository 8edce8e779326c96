package com.fenvevo.readerlib.Devices;

import android.content.Context;

import com.fenvevo.readerlib.AudioPlugStateManager;
import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.model.ReaderError;

/**
 * Base of the Datecs readers on the audio jack. A subclass runs its commands on its own worker
 * thread; this class keeps the started state and the plug state of the jack.
 */
public abstract class AbstractDatecsReaderDevice extends CardReaderDevice {

    protected enum ReaderState {
        STATE_STOPPED,
        STATE_STARTED
    }

    protected final AudioPlugStateManager mAudioPlugStateManager;

    protected volatile ReaderState mReaderState = ReaderState.STATE_STOPPED;

    protected AbstractDatecsReaderDevice(CardReaderManager cardReaderManager, DeviceId deviceId) {
        super(cardReaderManager, deviceId);
        mAudioPlugStateManager = cardReaderManager.getAudioPlugStateManager();
    }

    protected abstract boolean startReaderThread();

    protected abstract boolean stopReaderThread();

    /**
     * Set by the manager from the identification it read while attaching the reader.
     */
    public void setDeviceInfo(CardReaderDeviceInfo deviceInfo) {
        mDeviceInfo = deviceInfo;
    }

    protected Context getContext() {
        return mCardReaderManager.getContext();
    }

    /**
     * The state counts as started before the thread runs, so commands queued from the ready
     * callback are accepted. It falls back to stopped when no thread could start.
     */
    @Override
    public boolean start(OnCardReaderListener listener) {
        mListener = listener;
        mReaderState = ReaderState.STATE_STARTED;
        if (!startReaderThread()) {
            mReaderState = ReaderState.STATE_STOPPED;
            return false;
        }
        return true;
    }

    /**
     * The thread is stopped while the state is still started, so its stop command is accepted.
     * The owner let go of the device, so errors of the stop itself are not reported; the thread
     * still reports onStopped.
     */
    @Override
    public boolean stop() {
        mListener = null;
        boolean res = stopReaderThread();
        mReaderState = ReaderState.STATE_STOPPED;
        return res;
    }

    @Override
    public boolean isConnected() {
        return mAudioPlugStateManager.isTrrsConnected();
    }

    protected void onCardReaderError(ReaderError readerError) {
        if (mListener != null) {
            mListener.onError(this, null, readerError);
        }
    }
}

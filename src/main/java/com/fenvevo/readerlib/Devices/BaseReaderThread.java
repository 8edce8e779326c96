package com.fenvevo.readerlib.Devices;

import com.fenvevo.readerlib.model.ReaderError;

/**
 * Worker thread of a reader device. Results and errors go straight to the device's listener.
 */
public abstract class BaseReaderThread extends Thread {

    protected final CardReaderDevice.OnCardReaderListener mCardReaderListener;

    protected BaseReaderThread(CardReaderDevice.OnCardReaderListener listener) {
        mCardReaderListener = listener;
    }

    /**
     * Errors are reported without reader responses.
     */
    protected void sendError(CardReaderDevice device, ReaderError readerError) {
        if (mCardReaderListener != null) {
            mCardReaderListener.onError(device, null, readerError);
        }
    }
}

/*
 * Serializes access to a single AudioReader that a factory creates on first use, and keeps track
 * of its power and protected-mode state. Most operations are synchronized and go through
 * getAudioReader. close drops the reader, so the next call gets a new one from the factory.
 * mPoweredOn lets powerOn and powerOff skip repeat calls, and mProtectedMode is set only by
 * enterProtectedMode and cleared by powerOff and close. processMessages turns Base64 requests into
 * ReaderResponse objects, with failures carried as error codes instead of exceptions.
 */
package com.fenvevo.readerlib.datecs;

import android.util.Base64;

import com.datecs.audioreader.AudioReader;
import com.datecs.audioreader.AudioReaderException;
import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.model.ChipSigReaderError;
import com.fenvevo.readerlib.model.ReaderResponse;
import com.fenvevo.readerlib.utils.HexUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AudioReaderWrapper {
    private AudioReaderFactory mAudioReaderFactory;
    private AudioReader mAudioReader;
    /**
     * Set only after powerOn succeeds, and cleared before the device powerOff is attempted, so a
     * powerOff that fails is not tried again.
     */
    private boolean mPoweredOn = false;
    private boolean mProtectedMode = false;

    public AudioReaderWrapper(AudioReaderFactory audioReaderFactory) {
        mAudioReaderFactory = audioReaderFactory;
    }

    private AudioReader getAudioReader() throws IOException {
        // A factory failure is logged and rethrown; the field stays null, so the next call asks the
        // factory again.
        if (mAudioReader == null) {
            try {
                mAudioReader = mAudioReaderFactory.getReader();
            } catch (IOException e) {
                Log.e("Exception getting new AudioReader: ", e);
                throw e;
            }
        }
        Log.v("audioReader: " + mAudioReader);
        return mAudioReader;
    }

    /**
     * The flag is set only after the reader returns, so a failure leaves the protected-mode state
     * unchanged.
     */
    public synchronized byte[] enterProtectedMode()
            throws AudioReaderException, IOException {
        byte[] mksn = getAudioReader().enterProtectedMode();
        mProtectedMode = true;
        return mksn;
    }

    public synchronized AudioReader.Battery getBattery()
            throws AudioReaderException, IOException {
        return getAudioReader().getBattery();
    }

    public synchronized AudioReader.Identification getIdent()
            throws AudioReaderException, IOException {
        return getAudioReader().getIdent();
    }

    public synchronized String getSerialNumber() throws IOException {
        return getAudioReader().getSerialNumber();
    }

    public synchronized byte[] getLastSendData() throws IOException {
        return getAudioReader().getLastSentData();
    }

    public synchronized byte[] getLastRecvData() throws IOException {
        return getAudioReader().getLastRecvData();
    }

    public synchronized int getLastRetries() throws IOException {
        return getAudioReader().getLastRetries();
    }

    /**
     * With mPoweredOn false, no reader is created or contacted. An IOException closes the wrapper,
     * dropping the reader and resetting both flags, before it is rethrown.
     */
    public synchronized void powerOff() throws IOException {
        try {
            mProtectedMode = false;
            if (mPoweredOn) {
                mPoweredOn = false;
                getAudioReader().powerOff();
            } // else we are already powered off.
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    /**
     * If powerOn throws, the flag stays false, so the next call tries again.
     */
    public synchronized void powerOn() throws IOException {
        if (!mPoweredOn) {
            getAudioReader().powerOn();
            mPoweredOn = true;
        } // else we are already powered on.
    }

    /**
     * Returns one response per request, in request order. For example, with two requests where the
     * second fails with IOException, the second response carries error 1. Invalid Base64 makes
     * Base64.decode throw IllegalArgumentException, which is not caught here.
     */
    public synchronized List<ReaderResponse> processMessages(
            List<String> readerRequests) {
        List<ReaderResponse> messages = new ArrayList<ReaderResponse>();
        for (String request : readerRequests) {
            Log.v(mAudioReader + "Processing: request: " + request);

            byte[] requestBytes = Base64.decode(request, Base64.NO_WRAP);
            byte[] responseBytes = null;
            int error = 0;

            try {
                Log.v("processMessage(byte[]): " + HexUtils.bsToString(requestBytes, true));
                responseBytes = getAudioReader().processMessage(requestBytes);

            } catch (AudioReaderException e) {
                Log.e(e.toString());
                error = e.getStatusCode();

            } catch (IOException e) {
                Log.e(e.toString());
                // An I/O failure has no status code, so it maps to the generic error 1.
                error = 1;
            }

            ReaderResponse message;

            if (error == 0) {
                message = new ReaderResponse(responseBytes);

            } else {
                // On failure responseBytes is still null, so the response carries no data, only the error.
                message = new ReaderResponse(responseBytes, new ChipSigReaderError(error));
            }

            messages.add(message);
        }

        return messages;
    }

    public synchronized AudioReader.CardResetResponse waitForCardAndEMVReset(int timeoutMs)
            throws AudioReaderException, IOException {
        return getAudioReader().waitForCardAndEMVReset(timeoutMs);
    }

    /**
     * Resets both flags even when no reader exists yet, so it can be called repeatedly.
     */
    public synchronized void close() {
        mPoweredOn = false;
        mProtectedMode = false;
        if (mAudioReader != null) {
            mAudioReader.close();
        }
        mAudioReader = null;
    }

    /**
     * Reports the wrapper's own bookkeeping and does not query the device.
     */
    public boolean isPoweredOn() {
        Log.v("isPoweredOn: " + mPoweredOn);
        return mPoweredOn;
    }

    public boolean isProtectedMode() {
        Log.v("isProtectedMode: " + mProtectedMode);
        return mProtectedMode;
    }
}

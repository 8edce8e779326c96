package com.fenvevo.readerlib.model;

import android.util.Base64;

/**
 * One answer of a reader: the raw bytes it sent back, or the error that took their place.
 */
public class ReaderResponse {

    private final byte[] mData;
    private final ReaderError mReaderError;

    public ReaderResponse(byte[] data) {
        this(data, null);
    }

    public ReaderResponse(byte[] data, ReaderError readerError) {
        mData = data;
        mReaderError = readerError;
    }

    public byte[] getData() {
        return mData;
    }

    public ReaderError getReaderError() {
        return mReaderError;
    }

    public boolean isSuccessful() {
        return mReaderError == null;
    }

    /**
     * The data as one line of Base64, or null when there is no data.
     */
    public String getBase64String() {
        if (mData == null) {
            return null;
        }
        return Base64.encodeToString(mData, Base64.NO_WRAP);
    }

    @Override
    public String toString() {
        return "ReaderResponse{data=" + getBase64String() + ", readerError=" + mReaderError + "}";
    }
}

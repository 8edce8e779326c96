package com.fenvevo.readerlib.pinplus.model;

/**
 * A PIN+ answer that could not be read. Keeps the bytes that were received, if any.
 */
public class PinPlusParseErrorException extends Exception {

    private final byte[] mData;

    public PinPlusParseErrorException(String message, byte[] data) {
        super(message);
        mData = data;
    }

    public byte[] getData() {
        return mData;
    }
}

/*
 * Stand-in for the Datecs audio reader SDK (com.datecs.audioreader), which is not served.
 * Only the members the reader library calls are here.
 */
package com.datecs.audioreader;

/**
 * A command the reader answered with a failure status.
 */
public class AudioReaderException extends Exception {

    /** No card was presented before the reader gave up waiting. */
    public static final int STATUS_TIMEOUT = 0x10;
    /** The firmware file was refused by the reader. */
    public static final int STATUS_INVALID_FIRMWARE = 0x11;

    private final int mStatusCode;

    public AudioReaderException(int statusCode, String message) {
        super(message);
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    @Override
    public String toString() {
        return "AudioReaderException{status=" + mStatusCode + ", message=" + getMessage() + "}";
    }
}

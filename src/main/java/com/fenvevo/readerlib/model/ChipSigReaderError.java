package com.fenvevo.readerlib.model;

/**
 * Error of the Datecs chip and signature reader. Code 1 is a general failure (no reader, failed
 * command), code 2 a result that arrived while the reader was stopping; any other code is the
 * status code of the audio reader library.
 */
public class ChipSigReaderError implements ReaderError {

    private final int mErrorCode;

    public ChipSigReaderError(int errorCode) {
        mErrorCode = errorCode;
    }

    @Override
    public int getErrorCode() {
        return mErrorCode;
    }

    @Override
    public String toString() {
        return "ChipSigReaderError{mErrorCode=" + mErrorCode + "}";
    }
}

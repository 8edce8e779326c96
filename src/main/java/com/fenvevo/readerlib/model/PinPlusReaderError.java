package com.fenvevo.readerlib.model;

/**
 * Errors of the PIN+ readers. Codes up to 0xFF are status codes sent by the reader in a response
 * frame; the others are raised on the phone side.
 */
public enum PinPlusReaderError implements ReaderError {
    GENERAL_ERROR(0x01),
    UNKNOWN_COMMAND(0x02),
    INVALID_PARAMETER(0x03),
    NOT_ALLOWED(0x04),
    INVALID_SEQUENCE_NUMBER_IN_PROTECTED_MODE(0x05),
    TIMEOUT(0x06),
    TRANSPORT_ERROR(0x100),
    INVALID_RESPONSE(0x101);

    private final int mErrorCode;

    PinPlusReaderError(int errorCode) {
        mErrorCode = errorCode;
    }

    @Override
    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * The error for a status code of a response frame, or GENERAL_ERROR for a code not listed.
     */
    public static PinPlusReaderError fromStatusCode(int statusCode) {
        for (PinPlusReaderError error : values()) {
            if (error.mErrorCode == statusCode) {
                return error;
            }
        }
        return GENERAL_ERROR;
    }
}

package com.fenvevo.merchant.helpers;

/**
 * Why a card payment was cancelled; toString gives the value sent to the server.
 */
public enum EmvCancelReason {
    CANCELLATION_BY_USER("cancellation_by_user"),
    CANCELLATION_APP_IN_BACKGROUND("cancellation_app_in_background"),
    READER_ERROR("reader_error"),
    UNKNOWN("unknown");

    private final String mValue;

    EmvCancelReason(String value) {
        mValue = value;
    }

    @Override
    public String toString() {
        return mValue;
    }
}

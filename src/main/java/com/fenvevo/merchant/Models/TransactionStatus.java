/*
 * Lists transaction outcomes, each with an integer status code and a string resource ID, and maps
 * a received code back to a constant. Statuses from the backend carry explicit codes. The local
 * ones get Integer.MIN_VALUE through the no-argument constructor and keep a text of 0.
 */
package com.fenvevo.merchant.Models;

import com.fenvevo.merchant.R;

public enum TransactionStatus {
    PENDING(10, R.string.sumup_cancel_pending_payment_title),
    SUCCESSFUL(11, R.string.sumup_successful_transaction),
    FAILED(20, R.string.sumup_failed_transaction),
    CUSTOMER_ENTRY_PENDING(30, R.string.sumup_cancel_pending_payment_title),
    CUSTOMER_ENTRY_CANCELLED(33, R.string.sumup_installment_cancelled),
    UNKNOWN(-1),
    CANCELLED_IN_APP(),
    CANCELLED_IN_APP_LOCAL(),
    SERVER_CONNECTION_LOST(),
    READER_ERROR(),
    READER_NOT_DETECTED(),
    UNEXPECTED_RESPONSE();

    private final int mCode;

    private int mText;

    TransactionStatus() {
        this(Integer.MIN_VALUE);
    }

    TransactionStatus(int backendStatusCode) {
        mCode = backendStatusCode;
    }

    TransactionStatus(int backEndStatus, int statusText) {
        mCode = backEndStatus;
        mText = statusText;
    }

    public final int getCode() {
        return mCode;
    }

    public final int getText() {
        return mText;
    }

    public final boolean isCancellation() {
        return this == CUSTOMER_ENTRY_CANCELLED || this == CANCELLED_IN_APP;
    }

    public static boolean isTransactionPending(TransactionStatus status) {
        return status == CUSTOMER_ENTRY_PENDING;
    }

    /**
     * Scans in declaration order and returns the first match, else UNKNOWN: 11 gives SUCCESSFUL,
     * 99 gives UNKNOWN, and Integer.MIN_VALUE gives CANCELLED_IN_APP, the first constant holding
     * it.
     */
    public static TransactionStatus valueOf(int identifier) {

        for (TransactionStatus transactionStatus : TransactionStatus.values()) {
            if (identifier == transactionStatus.mCode) {
                return transactionStatus;
            }
        }

        return TransactionStatus.UNKNOWN;
    }
}

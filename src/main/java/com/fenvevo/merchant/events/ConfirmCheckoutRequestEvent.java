package com.fenvevo.merchant.events;

import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;

/**
 * Confirms to the server the status the app received for a checkout. It has no directive.
 */
public class ConfirmCheckoutRequestEvent extends DynamicCheckoutEvent {

    private final int mTransactionId;
    private final TransactionStatus mStatus;

    public ConfirmCheckoutRequestEvent(int transactionId, TransactionStatus status, RpcEventProgressHelper.RpcEventHandler handler) {
        super(null, handler);
        mTransactionId = transactionId;
        mStatus = status;
    }

    public int getTransactionId() {
        return mTransactionId;
    }

    public TransactionStatus getStatus() {
        return mStatus;
    }
}

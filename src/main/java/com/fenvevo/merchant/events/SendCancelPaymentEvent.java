/*
 * Asks for the payment in progress to be cancelled, carrying the cancel reason, the handler passed
 * up to PaymentEvent and, optionally, reader responses. The transaction id is not passed in; it is
 * read from the OrderModel singleton when the event is built.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.helpers.EmvCancelReason;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.readerlib.model.ReaderResponse;

import java.util.List;

/**
 * Event used to cancel the payment in-progress
 */
public class SendCancelPaymentEvent extends PaymentEvent {
    /**
     * Field initializers run after super(handler) returns, so this captures the id current when
     * the event is created; later changes to the order do not affect it.
     */
    private final String mTransactionId = OrderModel.Instance().getTransactionId();
    private final EmvCancelReason mReason;
    private final List<ReaderResponse> mReaderResponses;

    public SendCancelPaymentEvent(EmvCancelReason reason, RpcEventProgressHelper.RpcEventHandler handler) {
        // The two-argument form leaves the reader responses null.
        this(reason, handler, null);
    }

    public SendCancelPaymentEvent(EmvCancelReason reason, RpcEventProgressHelper.RpcEventHandler handler, List<ReaderResponse> readerResponses) {
        super(handler);
        mReason = reason;
        mReaderResponses = readerResponses;
    }

    public String getTransactionId() {
        return mTransactionId;
    }

    public EmvCancelReason getReason() {
        return mReason;
    }

    public List<ReaderResponse> getReaderResponses() {
        return mReaderResponses;
    }

    @Override
    public String toString() {
        // The transaction id is quoted; the reason and the response list use their own toString.
        return "SendCancelPaymentEvent{" +
                "mTransactionId='" + mTransactionId + '\'' +
                ", mReason=" + mReason +
                ", mReaderResponses=" + mReaderResponses +
                '}';
    }
}

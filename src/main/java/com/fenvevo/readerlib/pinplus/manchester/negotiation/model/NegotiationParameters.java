package com.fenvevo.readerlib.pinplus.manchester.negotiation.model;

/**
 * Where a speed negotiation starts and how far it may go. A divider divides the audio sample
 * rate, so a smaller divider is a faster link. tx is the phone sending, rx the reader sending.
 */
public class NegotiationParameters {

    private final int mTxStart;
    private final int mRxStart;
    private final int mTxTarget;
    private final int mRxTarget;

    public NegotiationParameters(int txStart, int rxStart, int txTarget, int rxTarget) {
        mTxStart = txStart;
        mRxStart = rxStart;
        mTxTarget = txTarget;
        mRxTarget = rxTarget;
    }

    public int getTxStart() {
        return mTxStart;
    }

    public int getRxStart() {
        return mRxStart;
    }

    public int getTxTarget() {
        return mTxTarget;
    }

    public int getRxTarget() {
        return mRxTarget;
    }

    @Override
    public String toString() {
        return "NegotiationParameters{tx " + mTxStart + "->" + mTxTarget + ", rx " + mRxStart + "->" + mRxTarget + "}";
    }
}

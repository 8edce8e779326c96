/*
 * Mutable record of a speed negotiation in progress. Both dividers start at the start values of
 * the NegotiationParameters and are lowered through the setters as steps succeed. mTxDivider and
 * the divider inside mParameters are set separately: while a tx step is tried, the parameters
 * already carry the candidate, and on failure they are set back to mTxDivider.
 */
package com.fenvevo.readerlib.pinplus.manchester.negotiation.model;

import com.fenvevo.readerlib.model.ReaderParameters;

/**
 * The state of a speed negotiation: the fastest dividers that worked so far and the link
 * parameters in use with them.
 */
public class SpeedNegotiationInfo {

    private final NegotiationParameters mNegotiationParameters;
    private int mRxDivider;
    private int mTxDivider;
    private ReaderParameters mParameters;

    /**
     * Nothing checks that the parameters' tx divider equals txStart; the caller is expected to
     * build them that way.
     */
    public SpeedNegotiationInfo(NegotiationParameters negotiationParameters, ReaderParameters parameters) {
        mNegotiationParameters = negotiationParameters;
        mRxDivider = negotiationParameters.getRxStart();
        mTxDivider = negotiationParameters.getTxStart();
        mParameters = parameters;
    }

    public NegotiationParameters getNegotiationParameters() {
        return mNegotiationParameters;
    }

    public int getRxDivider() {
        return mRxDivider;
    }

    public void setRxDivider(int rxDivider) {
        mRxDivider = rxDivider;
    }

    public int getTxDivider() {
        return mTxDivider;
    }

    public void setTxDivider(int txDivider) {
        mTxDivider = txDivider;
    }

    public ReaderParameters getParameters() {
        return mParameters;
    }

    public void setParameters(ReaderParameters parameters) {
        mParameters = parameters;
    }

    @Override
    public String toString() {
        // Shows only the two dividers, not the parameters or the limits.
        return "SpeedNegotiationInfo{rx=" + mRxDivider + ", tx=" + mTxDivider + "}";
    }
}

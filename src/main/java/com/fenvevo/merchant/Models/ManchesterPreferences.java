package com.fenvevo.merchant.Models;

/**
 * The audio link settings found by the speed negotiation with a PIN+ reader on the audio cable.
 */
public class ManchesterPreferences {

    private final int mRxDivider;
    private final int mTxDivider;
    private final boolean mUseVoiceRec;

    public ManchesterPreferences(int rxDivider, int txDivider, boolean useVoiceRec) {
        mRxDivider = rxDivider;
        mTxDivider = txDivider;
        mUseVoiceRec = useVoiceRec;
    }

    public int getRxDivider() {
        return mRxDivider;
    }

    public int getTxDivider() {
        return mTxDivider;
    }

    public boolean isUseVoiceRec() {
        return mUseVoiceRec;
    }
}

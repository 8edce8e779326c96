/*
 * Immutable record of the counters for one command. The constructor stores all nine values as
 * given, with no range checks, and each getter returns its value unchanged. The command name has
 * no getter, so it is exposed only through toString.
 */
package com.fenvevo.readerlib.pinplus;

/**
 * Link statistics of one command exchanged with a PIN+ reader. Sent to the backend as JSON, so
 * the field names are the wire names.
 */
public class ReaderQualityIndicator {

    private final String mCommand;
    private final int mCmdLength;
    private final int mRspLength;
    /**
     * The duration is the only long value. Every counter is an int.
     */
    private final long mDurationMs;
    private final int mAckRecv;
    private final int mNackSent;
    private final int mNackRecv;
    private final int mResend;
    private final int mAckTimeouts;

    public ReaderQualityIndicator(String command, int cmdLength, int rspLength, long durationMs, int ackRecv,
                                  int nackSent, int nackRecv, int resend, int ackTimeouts) {
        mCommand = command;
        mCmdLength = cmdLength;
        mRspLength = rspLength;
        mDurationMs = durationMs;
        mAckRecv = ackRecv;
        mNackSent = nackSent;
        mNackRecv = nackRecv;
        mResend = resend;
        mAckTimeouts = ackTimeouts;
    }

    public int getCmdLength() {
        return mCmdLength;
    }

    public int getRspLength() {
        return mRspLength;
    }

    public long getDurationMs() {
        return mDurationMs;
    }

    public int getAckRecv() {
        return mAckRecv;
    }

    public int getNackSent() {
        return mNackSent;
    }

    public int getNackRecv() {
        return mNackRecv;
    }

    public int getResend() {
        return mResend;
    }

    public int getAckTimeouts() {
        return mAckTimeouts;
    }

    @Override
    public String toString() {
        // Labels each value with its field name minus the m prefix, for example cmdLength=12.
        return "ReaderQualityIndicator{command=" + mCommand + ", cmdLength=" + mCmdLength + ", rspLength=" + mRspLength
                + ", durationMs=" + mDurationMs + ", ackRecv=" + mAckRecv + ", nackSent=" + mNackSent
                + ", nackRecv=" + mNackRecv + ", resend=" + mResend + ", ackTimeouts=" + mAckTimeouts + "}";
    }
}

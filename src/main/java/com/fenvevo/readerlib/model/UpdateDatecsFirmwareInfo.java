/*
 * Immutable progress snapshot of a firmware update. Both counts are stored as given, without
 * checking that bytesSent stays within totalBytes, and no percentage is derived here.
 */
package com.fenvevo.readerlib.model;

/**
 * Progress of a Datecs firmware update. 0 of 0 marks a stopped update.
 */
public class UpdateDatecsFirmwareInfo {

    private final int mBytesSent;
    private final int mTotalBytes;

    public UpdateDatecsFirmwareInfo(int bytesSent, int totalBytes) {
        mBytesSent = bytesSent;
        mTotalBytes = totalBytes;
    }

    public int getBytesSent() {
        return mBytesSent;
    }

    public int getTotalBytes() {
        return mTotalBytes;
    }

    @Override
    public String toString() {
        return "UpdateDatecsFirmwareInfo{mBytesSent=" + mBytesSent + ", mTotalBytes=" + mTotalBytes + "}";
    }
}

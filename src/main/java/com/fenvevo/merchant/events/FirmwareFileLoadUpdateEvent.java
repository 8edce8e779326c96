/*
 * Bus event carrying one progress snapshot of a firmware upload: a percentage and an estimated
 * remaining time in milliseconds.
 */
package com.fenvevo.merchant.events;

/**
 * Progress of a firmware upload to a PIN+ reader.
 */
public class FirmwareFileLoadUpdateEvent {

    private final long mEstimatedRemainingTimeMs;
    private final int mProgressPercent;

    /**
     * Both values are stored as given, with no range check.
     */
    public FirmwareFileLoadUpdateEvent(long estimatedRemainingTimeMs, int progressPercent) {
        mEstimatedRemainingTimeMs = estimatedRemainingTimeMs;
        mProgressPercent = progressPercent;
    }

    public int getProgressPercent() {
        return mProgressPercent;
    }
}

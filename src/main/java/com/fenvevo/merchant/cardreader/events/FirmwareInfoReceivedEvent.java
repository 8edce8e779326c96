package com.fenvevo.merchant.cardreader.events;

/**
 * Progress of a firmware transfer as bytes sent out of total bytes; for example 512 of 2048 is a
 * quarter done.
 */
public class FirmwareInfoReceivedEvent {

    /**
     * Number of bytes sent.
     */
    private final int mBytesSent;

    /**
     * Total amount of bytes.
     */
    private final int mTotalBytes;

    /**
     * Creates the event.
     *
     * @param bytesSent number of bytes sent.
     * @param totalBytes total amount of bytes.
     */
    public FirmwareInfoReceivedEvent(int bytesSent, int totalBytes) {
        // Neither value is range-checked: totalBytes may be zero, so callers computing a ratio
        // must guard the division.
        mBytesSent = bytesSent;
        mTotalBytes = totalBytes;
    }

    /**
     * @return number of bytes sent.
     */
    public int getBytesSent() {
        return mBytesSent;
    }

    /**
     * @return total amount of bytes.
     */
    public int getTotalBytes() {
        return mTotalBytes;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "FirmwareInfoReceivedEvent{" +
                "mBytesSent=" + mBytesSent +
                ", mTotalBytes=" + mTotalBytes +
                '}';
    }
}

package com.fenvevo.readerlib.pinplus;

/**
 * Posted on the library's event bus after each command exchanged with a PIN+ reader.
 */
public class ReaderQualityIndicatorEvent {

    private final ReaderQualityIndicator mReaderQualityIndicator;

    public ReaderQualityIndicatorEvent(ReaderQualityIndicator readerQualityIndicator) {
        mReaderQualityIndicator = readerQualityIndicator;
    }

    public ReaderQualityIndicator getReaderQualityIndicator() {
        return mReaderQualityIndicator;
    }

    @Override
    public String toString() {
        return "ReaderQualityIndicatorEvent{" + mReaderQualityIndicator + "}";
    }
}

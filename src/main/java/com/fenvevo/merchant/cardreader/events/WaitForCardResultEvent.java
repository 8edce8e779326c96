/*
 * Holds the outcome of waiting for a card in one of two shapes, either an Integer processing
 * result or a reader response, and which constructor is called decides the shape.
 */
package com.fenvevo.merchant.cardreader.events;

import com.fenvevo.readerlib.model.ReaderResponse;

public class WaitForCardResultEvent {

    protected final Integer mDatecsProcessingResult;
    protected final ReaderResponse mPinPlusReaderResponse;

    /**
     * Ctor for Processing Result (Datecs)
     * @param processingResult
     */
    public WaitForCardResultEvent(Integer processingResult) {
        this.mDatecsProcessingResult = processingResult;
        // Each constructor sets the other field to null, so at most one getter returns a value and
        // callers can tell the shape by checking which one is non-null.
        this.mPinPlusReaderResponse = null;
    }

    /**
     * Ctor for Reader Response (PinPlus)
     * @param readerResponse
     */
    public WaitForCardResultEvent(ReaderResponse readerResponse) {
        this.mPinPlusReaderResponse = readerResponse;
        this.mDatecsProcessingResult = null;
    }



    public Integer getDatecsProcessingResult() {
        return this.mDatecsProcessingResult;
    }


    public ReaderResponse getPinPlusReaderResponse() {
        return this.mPinPlusReaderResponse;
    }

    @Override
    public String toString() {
        return "WaitForCardResultEvent{mDatecsProcessingResult=" + this.mDatecsProcessingResult + ", mPinPlusReaderResponse=" + this.mPinPlusReaderResponse + "}";
    }

}

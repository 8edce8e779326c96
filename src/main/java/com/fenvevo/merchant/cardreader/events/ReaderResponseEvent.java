package com.fenvevo.merchant.cardreader.events;

import com.fenvevo.readerlib.model.ReaderResponse;

/**
 Superclass for ReaderResponse based events.
 */
abstract class ReaderResponseEvent {

    protected final ReaderResponse mResponse;

    /**
     * Null is accepted and kept, so subclasses must handle a null result from getReaderResponse.
     */
    public ReaderResponseEvent(ReaderResponse readerResponse) {

        this.mResponse = readerResponse;

        if (mResponse==null) {
            new StringBuilder().append(getClass().getName()).append(" - No ReaderResponse Received");
        } else {
            new StringBuilder().append(getClass().getName()).append(" - ReaderResponse ").append(readerResponse.getBase64String());
        }
    }


    public ReaderResponse getReaderResponse() {
        new StringBuilder().append(getClass().getName()).append("returning ReaderResponse").append(this.mResponse);
        return mResponse;
    }

    @Override
    public String toString() {
        // The label is fixed, so every subclass prints as ReaderResponseEvent.
        return "ReaderResponseEvent{" +
                "mResponse=" + mResponse +
                '}';
    }
}

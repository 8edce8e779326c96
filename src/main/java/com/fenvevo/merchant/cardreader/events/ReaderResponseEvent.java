/*
 * Abstract base that holds one reader response, with a getter and a toString that embeds the
 * response's own string form; only this package can see it.
 */
package com.fenvevo.merchant.cardreader.events;

import com.fenvevo.readerlib.model.ReaderResponse;

/**
 Superclass for ReaderResponse based events.
 */
abstract class ReaderResponseEvent {

    protected final ReaderResponse mResponse;

    public ReaderResponseEvent(ReaderResponse readerResponse) {

        this.mResponse = readerResponse;
    }


    public ReaderResponse getReaderResponse() {
        return mResponse;
    }

    @Override
    public String toString() {
        return "ReaderResponseEvent{" +
                "mResponse=" + mResponse +
                '}';
    }
}

/*
 * Carries a reader error, whether the reader was still connected at the time, and the reader
 * responses that came with it, all fixed at construction.
 */
package com.fenvevo.merchant.cardreader.events;

import com.fenvevo.readerlib.model.ReaderError;
import com.fenvevo.readerlib.model.ReaderResponse;

import java.util.List;

public class CardReaderErrorEvent extends CardReaderEvent {

    protected final boolean mConnected;
    protected final ReaderError mReaderError;
    private final List<ReaderResponse> mReaderResponses;

    public CardReaderErrorEvent(ReaderError readerError, boolean connected, List<ReaderResponse> list) {
        this.mConnected = connected;
        this.mReaderError = readerError;

        // The list reference is kept exactly as passed, and a null list is accepted.
        this.mReaderResponses = list;
    }

    public boolean getConnected() {
        return this.mConnected;
    }

    public ReaderError getReaderError() {
        return this.mReaderError;
    }

    public List<ReaderResponse> getReaderResponses() {
        return this.mReaderResponses;
    }

    @Override
    public String toString() {
        // The response list is left out of the string form, so only the connection flag and the
        // error appear in logs built from it.
        return "CardReaderErrorEvent{mConnected=" + this.mConnected + ", mReaderError=" + this.mReaderError + "}";
    }

}

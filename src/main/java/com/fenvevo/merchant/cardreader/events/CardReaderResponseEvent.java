/*
 * Wraps a list of reader responses, stored exactly as passed; unlike CardReaderErrorEvent it does
 * not extend CardReaderEvent.
 */
package com.fenvevo.merchant.cardreader.events;

import com.fenvevo.readerlib.model.ReaderResponse;

import java.util.List;

public class CardReaderResponseEvent {

    protected final List<ReaderResponse> mReaderResponses;

    public CardReaderResponseEvent(List<ReaderResponse> list) {

        this.mReaderResponses = list;
    }


    public List<ReaderResponse> getReaderResponses() {
        return this.mReaderResponses;
    }

}

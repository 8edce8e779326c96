/*
 * Carries the reader response passed in when the event is created, exposed unchanged through
 * getReaderResponse.
 */
package com.fenvevo.merchant.cardreader.events;

import com.fenvevo.readerlib.model.ReaderResponse;

public class ProtectedModeEnteredEvent {

    private final ReaderResponse mReaderResponse;

    public ProtectedModeEnteredEvent(ReaderResponse response) {
        // The response is dereferenced here, so a null response throws before the field is set.
        new StringBuilder("ProtectedModeEnteredEvent:        data: ").append(response.getBase64String());
        mReaderResponse = response;
    }


    public ReaderResponse getReaderResponse() {
        return mReaderResponse;
    }

}

package com.fenvevo.merchant.cardreader.events;

import com.fenvevo.readerlib.model.ReaderResponse;

/**
 * The PIN+ reader's answer to an echo request.
 */
public class EchoResultEvent extends ReaderResponseEvent {

    public EchoResultEvent(ReaderResponse readerResponse) {
        super(readerResponse);
    }
}

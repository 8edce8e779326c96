package com.fenvevo.merchant.cardreader.events;

import com.fenvevo.readerlib.model.ReaderResponse;

/**
 * The PIN+ reader's answer to a card status request.
 */
public class CardStatusResultEvent extends ReaderResponseEvent {

    public CardStatusResultEvent(ReaderResponse readerResponse) {
        super(readerResponse);
    }
}

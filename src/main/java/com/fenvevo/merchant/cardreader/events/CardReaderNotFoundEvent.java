package com.fenvevo.merchant.cardreader.events;

/**
 * No reader answered an attach.
 */
public class CardReaderNotFoundEvent extends CardReaderEvent {

    @Override
    public String toString() {
        return "CardReaderNotFoundEvent{}";
    }
}

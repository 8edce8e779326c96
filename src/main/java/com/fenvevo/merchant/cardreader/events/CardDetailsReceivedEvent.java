/*
 * Wraps the card info read from a card reader in an immutable event, and the constructor rejects
 * null, so getCardDetails never returns null.
 */
package com.fenvevo.merchant.cardreader.events;

import com.fenvevo.readerlib.Devices.CardReaderDevice;

public class CardDetailsReceivedEvent extends CardReaderEvent {

    /**
     * Card data.
     */
    private final CardReaderDevice.CardInfo mCardDetails;

    /**
     * Creates the event.
     *
     * @param cardDetails card info.
     */
    public CardDetailsReceivedEvent(CardReaderDevice.CardInfo cardDetails) {

        // Failing at construction means subscribers need no null check of their own.
        if (cardDetails == null) {
            throw new NullPointerException("Card details may not be null.");
        }

        mCardDetails = cardDetails;
    }

    /**
     * @return card data.
     */
    public CardReaderDevice.CardInfo getCardDetails() {
        return mCardDetails;
    }
}

/*
 * Records one plug-state flag for a card reader, set once in the constructor and exposed through
 * getPluggedIn and toString.
 */
package com.fenvevo.merchant.cardreader.events;

public class CardReaderHotPluggedEvent extends CardReaderEvent {


    protected final boolean mPluggedIn;

    public CardReaderHotPluggedEvent(boolean plugIn) {
        this.mPluggedIn = plugIn;
    }

    public boolean getPluggedIn() {
        return this.mPluggedIn;
    }

    @Override
    public String toString() {
        return "CardReaderHotPluggedEvent{mPluggedIn=" + this.mPluggedIn + "}";
    }

}

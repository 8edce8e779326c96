package com.fenvevo.merchant.cardreader.events;

/**
 * The PIN+ reader shows its please-wait text.
 */
public class DisplayedTextPleaseWaitResultEvent {

    @Override
    public String toString() {
        return "DisplayedTextPleaseWaitResultEvent{}";
    }
}

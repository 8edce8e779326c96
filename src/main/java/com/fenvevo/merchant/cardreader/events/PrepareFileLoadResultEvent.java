package com.fenvevo.merchant.cardreader.events;

/**
 * The PIN+ reader accepted the signature of a file to load.
 */
public class PrepareFileLoadResultEvent {

    @Override
    public String toString() {
        return "PrepareFileLoadResultEvent{}";
    }
}

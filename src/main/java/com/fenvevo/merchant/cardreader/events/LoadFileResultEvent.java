package com.fenvevo.merchant.cardreader.events;

/**
 * The PIN+ reader stored one block of a file.
 */
public class LoadFileResultEvent {

    @Override
    public String toString() {
        return "LoadFileResultEvent{}";
    }
}

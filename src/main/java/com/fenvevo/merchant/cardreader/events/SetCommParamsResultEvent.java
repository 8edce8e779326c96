package com.fenvevo.merchant.cardreader.events;

/**
 * The PIN+ reader took the communication parameters.
 */
public class SetCommParamsResultEvent extends CardReaderEvent {

    @Override
    public String toString() {
        return "SetCommParamsResultEvent{}";
    }
}

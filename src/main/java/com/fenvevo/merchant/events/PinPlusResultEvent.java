package com.fenvevo.merchant.events;

/**
 * The outcome of an operation on a PIN+ reader.
 */
public class PinPlusResultEvent {

    public enum Result {
        SUCCESS,
        FAILURE
    }
}

package com.fenvevo.readerlib.model;

/**
 * How a reader is linked to the phone. The ordinal is persisted, so the order must not change.
 */
public enum ConnectionMode {
    BLUETOOTH_SMART,
    CABLE,
    NOT_SET
}

package com.fenvevo.merchant.events;

/**
 * A shelf of the catalogue was created, changed or deleted on the server.
 */
public class ShelvesEditedEvent {
}

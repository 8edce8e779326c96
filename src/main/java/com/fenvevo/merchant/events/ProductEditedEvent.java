package com.fenvevo.merchant.events;

/**
 * A product of the catalogue was created or changed on the server.
 */
public class ProductEditedEvent {
}

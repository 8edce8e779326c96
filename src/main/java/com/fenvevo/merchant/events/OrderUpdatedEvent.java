package com.fenvevo.merchant.events;

/**
 * The order's items or amounts changed.
 */
public class OrderUpdatedEvent {
}

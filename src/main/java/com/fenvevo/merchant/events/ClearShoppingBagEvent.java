package com.fenvevo.merchant.events;

/**
 * The order is finished and the shopping bag is to be emptied.
 */
public class ClearShoppingBagEvent {
}

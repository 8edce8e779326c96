package com.fenvevo.merchant.cardreader.events;

/**
 * Superclass of the reader events that CardReaderPresenter handles in one subscriber.
 */
public abstract class CardReaderEvent {
}

package com.fenvevo.merchant.print.event;

/**
 * Printing a receipt failed. Posted sticky, so a receipt screen that was paused still learns of it.
 */
public class ReceiptPrintingFailedEvent {
}

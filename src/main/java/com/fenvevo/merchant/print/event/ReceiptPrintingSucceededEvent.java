package com.fenvevo.merchant.print.event;

/**
 * A receipt was printed. Posted sticky, so a receipt screen that was paused still learns of it.
 */
public class ReceiptPrintingSucceededEvent {
}

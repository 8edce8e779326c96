package com.fenvevo.merchant.print.event;

/**
 * The receipt image to print could not be downloaded.
 */
public class ReceiptImageDownloadFailedEvent {
}

package com.fenvevo.merchant.print;

import java.io.File;

/**
 * Receives the result of downloading a receipt as a file.
 */
public interface ReceiptDownloaderListener {

    void onComplete(File receiptFile);

    void onError(Exception e);
}

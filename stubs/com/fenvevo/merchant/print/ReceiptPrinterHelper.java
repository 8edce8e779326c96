/*
 * Stand-in for the receipt printer integration, which drives a receipt printer device that is not
 * here. No printer is ever selected, so printing stays off and a print request fails; a receipt is
 * still downloaded as a file from the receipt URLs that the server gives.
 */
package com.fenvevo.merchant.print;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.print.event.ReceiptPrintingFailedEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;

public class ReceiptPrinterHelper {

    public static boolean isPrintingEnabled() {
        return false;
    }

    public static boolean isPrinterSelected() {
        return false;
    }

    public static boolean isAutoPrintingEnabled() {
        return false;
    }

    public static void clearCache() {
    }

    public static void printReceiptForUrls(Activity activity, Map urls) {
        CoreState.getBus().postSticky(new ReceiptPrintingFailedEvent());
    }

    public static void printReceiptForTransactionCode(Activity activity, String transactionCode) {
        CoreState.getBus().postSticky(new ReceiptPrintingFailedEvent());
    }

    public static void cacheReceiptImageForUrls(Activity activity, Map urls) {
    }

    public static void cacheReceiptImageForTransactionCode(Activity activity, String transactionCode) {
    }

    /**
     * Downloads the receipt from the first of the given URLs into the cache folder.
     */
    public static void downloadReceiptAsPdfForUrls(final String transactionCode, final Map urls, final ReceiptDownloaderListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (urls == null || urls.isEmpty()) {
                        throw new IOException("No receipt URL for " + transactionCode);
                    }
                    final File file = new File(CoreState.Instance().getContext().getCacheDir(), "receipt_" + transactionCode + ".pdf");
                    try (InputStream in = new URL(String.valueOf(urls.values().iterator().next())).openStream();
                         OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        for (int read; (read = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, read);
                        }
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onComplete(file);
                        }
                    });
                } catch (final IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(e);
                        }
                    });
                }
            }
        }).start();
    }

    public static void downloadReceiptAsPdfForTxCode(String transactionCode, ReceiptDownloaderListener listener) {
        listener.onError(new IOException("No receipt URL for " + transactionCode));
    }
}

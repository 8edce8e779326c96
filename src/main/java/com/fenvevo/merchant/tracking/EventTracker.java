package com.fenvevo.merchant.tracking;

import android.os.SystemClock;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.model.ConnectionMode;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Stand-in for the analytics service the app reports to, which is not part of this build: every
 * event and timing is written to the log instead. The timings run across screens, so one
 * tracker is shared by the whole SDK scope.
 */
@Singleton
public class EventTracker {

    private static final String CATEGORY_CHECKOUT = "checkout";
    private static final String CATEGORY_COMPATIBILITY = "compatibility";
    private static final String CATEGORY_PIN_PLUS = "pin_plus";
    private static final String CATEGORY_RECEIPT_SCREEN = "receipt_screen";
    private static final String CATEGORY_SPEED_NEGOTIATION = "speed_negotiation";

    private static final long NOT_STARTED = -1;

    private long mFullCheckoutStartMs = NOT_STARTED;

    private String mReaderTimingName;
    private long mReaderTimingStartMs = NOT_STARTED;

    private long mCheckoutReaderStartMs = NOT_STARTED;
    private long mCheckoutReaderDurationMs = NOT_STARTED;
    private String mCheckoutReaderName;

    @Inject
    public EventTracker() {
    }

    public void screen(String screenName) {
        Log.i("Tracking screen: " + screenName);
    }

    public void event(String category, String action) {
        Log.i("Tracking event: category=" + category + ", action=" + action);
    }

    public void event(String category, String action, String label) {
        Log.i("Tracking event: category=" + category + ", action=" + action + ", label=" + label);
    }

    public void checkoutEvent(String action) {
        event(CATEGORY_CHECKOUT, action);
    }

    public void checkoutEvent(String action, String label) {
        event(CATEGORY_CHECKOUT, action, label);
    }

    public void compatibilityEvent(String action) {
        event(CATEGORY_COMPATIBILITY, action);
    }

    public void receiptScreenEvent(String action) {
        event(CATEGORY_RECEIPT_SCREEN, action);
    }

    public void receiptScreenEvent(String action, String label) {
        event(CATEGORY_RECEIPT_SCREEN, action, label);
    }

    public void pinPlusEvent(String action, ConnectionMode connectionMode, long value) {
        Log.i("Tracking event: category=" + CATEGORY_PIN_PLUS + ", action=" + action
                + ", label=" + connectionMode + ", value=" + value);
    }

    public void speedNegotiationEvent(String merchantCode, long rxDivider, long txDivider,
                                      boolean voiceRecognitionMode, long durationMs) {
        Log.i("Tracking event: category=" + CATEGORY_SPEED_NEGOTIATION + ", merchant=" + merchantCode
                + ", rx_divider=" + rxDivider + ", tx_divider=" + txDivider
                + ", voice_recognition=" + voiceRecognitionMode + ", duration_ms=" + durationMs);
    }

    public void networkTiming(long elapsedMs, String category, String backend, String method) {
        timing(category, backend + "/" + method, elapsedMs, null);
    }

    /**
     * Starts the timing of a whole checkout; a second start restarts it.
     */
    public void startFullCheckoutTiming() {
        mFullCheckoutStartMs = SystemClock.elapsedRealtime();
    }

    /**
     * Reports the time since startFullCheckoutTiming with the final status. Without a running
     * timing nothing is reported.
     */
    public void endFullCheckoutTiming(TransactionStatus status) {
        if (mFullCheckoutStartMs == NOT_STARTED) {
            return;
        }
        timing(CATEGORY_CHECKOUT, "full_checkout", SystemClock.elapsedRealtime() - mFullCheckoutStartMs, String.valueOf(status));
        mFullCheckoutStartMs = NOT_STARTED;
    }

    /**
     * Starts timing a reader operation such as "detection".
     */
    public void startReaderTiming(String name) {
        mReaderTimingName = name;
        mReaderTimingStartMs = SystemClock.elapsedRealtime();
    }

    /**
     * Ends the reader timing without a reader, e.g. when none was found. Only the first end of a
     * started timing is reported.
     */
    public void endReaderTiming() {
        endReaderTiming("none");
    }

    public void endReaderTiming(CardReaderDevice device) {
        endReaderTiming(getReaderName(device));
    }

    /**
     * Starts timing the card reader part of the checkout, from detection to a read card.
     */
    public void startCheckoutReaderTiming() {
        mCheckoutReaderStartMs = SystemClock.elapsedRealtime();
        mCheckoutReaderDurationMs = NOT_STARTED;
        mCheckoutReaderName = null;
    }

    public void setCardReaderForCheckoutReaderTiming(CardReaderDevice device) {
        mCheckoutReaderName = getReaderName(device);
    }

    /**
     * Stops the card reader timing; it is reported by recordCheckoutReaderTiming once the
     * transaction status is known.
     */
    public void endCheckoutReaderTiming() {
        if (mCheckoutReaderStartMs == NOT_STARTED) {
            return;
        }
        mCheckoutReaderDurationMs = SystemClock.elapsedRealtime() - mCheckoutReaderStartMs;
        mCheckoutReaderStartMs = NOT_STARTED;
    }

    /**
     * Reports the stopped card reader timing with the reader and the transaction status, once.
     */
    public void recordCheckoutReaderTiming(TransactionStatus status) {
        if (mCheckoutReaderDurationMs == NOT_STARTED) {
            return;
        }
        timing(CATEGORY_CHECKOUT, "card_reader/" + mCheckoutReaderName, mCheckoutReaderDurationMs, String.valueOf(status));
        mCheckoutReaderDurationMs = NOT_STARTED;
    }

    private void endReaderTiming(String readerName) {
        if (mReaderTimingStartMs == NOT_STARTED) {
            return;
        }
        timing("reader", mReaderTimingName, SystemClock.elapsedRealtime() - mReaderTimingStartMs, readerName);
        mReaderTimingStartMs = NOT_STARTED;
    }

    private void timing(String category, String variable, long elapsedMs, String label) {
        Log.i("Tracking timing: category=" + category + ", variable=" + variable + ", time_ms=" + elapsedMs
                + (label != null ? ", label=" + label : ""));
    }

    private static String getReaderName(CardReaderDevice device) {
        return device == null ? "none" : device.getDeviceName();
    }
}

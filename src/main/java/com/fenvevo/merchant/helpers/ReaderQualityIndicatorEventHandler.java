/*
 * Collects reader quality indicators posted on the app event bus between a start() call and a
 * finishAndSend() call, and uploads them as one RPC log action. start() clears the buffer and
 * registers this object with the bus. Each ReaderQualityIndicatorEvent is then appended on the
 * main thread. finishAndSend() unregisters, resets the started flag and posts the batch under a
 * prefixed identifier. Calls must alternate start and finish; a call out of order only logs a
 * warning.
 */
package com.fenvevo.merchant.helpers;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Network.json.JsonParsingException;
import com.fenvevo.merchant.Network.rpcActions.rpcActionLogQualityIndicators;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.readerlib.pinplus.ReaderQualityIndicator;
import com.fenvevo.readerlib.pinplus.ReaderQualityIndicatorEvent;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

public class ReaderQualityIndicatorEventHandler {

    /**
     * finishAndSend prepends this, so passing IDENTIFIER_PIN_PLUS_SETUP plus IDENTIFIER_SUCCESS
     * yields "quality_indicator#pinplus#setup#success".
     */
    private static final String IDENTIFIER_PREFIX = "quality_indicator#";

    public static final String IDENTIFIER_PIN_PLUS_FWUPDATE = "pinplus#firmware_update#";
    public static final String IDENTIFIER_PIN_PLUS_SETUP = "pinplus#setup#";
    public static final String IDENTIFIER_PIN_PLUS_CHECKOUT = "pinplus#checkout#";

    public static final String IDENTIFIER_SUCCESS = "success";
    public static final String IDENTIFIER_FAILURE = "failure";

    /**
     * addEvent creates this list lazily, so it stays null when no indicator arrives during a
     * session.
     */
    private List<ReaderQualityIndicator> mReaderQualityIndicators;
    private boolean mIsStarted;

    @Inject
    public ReaderQualityIndicatorEventHandler() {
    }

    public synchronized void start() {
        // The list is cleared even when recording is already started, so a repeated start drops
        // the indicators gathered so far and leaves the bus registration as it is.
        mReaderQualityIndicators = null;
        if (!mIsStarted) {
            mIsStarted = true;
            CoreState.getBus().register(this);
        } else {
            Log.w("Tried to start event, but last event was not finished");
        }
    }

    public synchronized void finishAndSend(final String identifier) {
        if (mIsStarted) {
            // Unregistering before sending keeps new indicators out of the list that is handed to
            // the RPC action.
            CoreState.getBus().unregister(this);
            mIsStarted = false;

            // A session with no indicators sends nothing.
            if (mReaderQualityIndicators != null && !mReaderQualityIndicators.isEmpty()) {
                sendData(mReaderQualityIndicators, ReaderQualityIndicatorEventHandler.IDENTIFIER_PREFIX + identifier);
            }

        } else {
            Log.w("Tried to finish recording but was not started before");
        }
    }

    /**
     * Both parsing exceptions are only logged, so a failed upload never reaches the caller of
     * finishAndSend.
     */
    private void sendData(List<ReaderQualityIndicator> readerQualityIndicators, final String identifier) {
        try {
            rpcManager.Instance().postAction(new rpcActionLogQualityIndicators(readerQualityIndicators, identifier));
        } catch (JsonParsingException e) {
            Log.e("Failed to send quality indicator event", e);
        } catch (JSONException e) {
            Log.e("Failed to send quality indicator event", e);
        }
    }

    /**
     * EventBus delivers this on the main thread and calls it only while the object is registered,
     * that is, between start and finishAndSend.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReaderQualityEvent(ReaderQualityIndicatorEvent event) {
        addEvent(event.getReaderQualityIndicator());
    }

    private void addEvent(ReaderQualityIndicator qualityIndicator) {
        if (mReaderQualityIndicators == null) {
            mReaderQualityIndicators = new ArrayList<>();
        }

        mReaderQualityIndicators.add(qualityIndicator);
    }
}

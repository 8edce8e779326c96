/*
 * Sends reader link-quality data as an info-level "log" request to the "common" API, tagged with
 * an identifier. The message object holds each indicator serialized on its own under "events",
 * their field-by-field sums under "total", and the current connection type. Indicators and the
 * summary are written to strings by the shared JSON parser and then re-parsed into JSONObjects. A
 * failure in either step surfaces as one of the declared exceptions.
 */
package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.Network.json.JsonParsingException;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.pinplus.ReaderQualityIndicator;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class rpcActionLogQualityIndicators extends rpcAction {

    private static final String COMMAND = "log";

    public rpcActionLogQualityIndicators(List<ReaderQualityIndicator> qualityIndicators, String identifier) throws JsonParsingException, JSONException {
        super(COMMAND, "common");

        JSONObject object = new JSONObject();
        JSONArray array = new JSONArray();
        // The list is walked twice, once here for the per-event entries and once below for the
        // sums.
        for (ReaderQualityIndicator indicator : qualityIndicators) {
            array.put(new JSONObject(JsonHelperFactory.getParser().toJsonString(indicator)));
        }

        addKV(object, "events", array);

        // Sums are taken across all indicators; for example, durations of 120 ms and 80 ms give a
        // total of 200 ms, and an empty list gives all zeros.
        ReaderQualityIndicatorSummary summary = new ReaderQualityIndicatorSummary();
        for (ReaderQualityIndicator indicator : qualityIndicators) {
            summary.add(indicator);
        }

        addKV(object, "total", new JSONObject(JsonHelperFactory.getParser().toJsonString(summary)));

        String connectionType = null;
        ConnectionMode connectionMode = CoreState.getConnectionMode();
        if (connectionMode != null) {
            switch (connectionMode) {
                case BLUETOOTH_SMART:
                    connectionType = "btle";
                    break;
                case CABLE:
                    // Cable readers map to "usb" for the PINPLUS_AIR type and to "audio_pp" for
                    // any other type.
                    connectionType = CoreState.getReaderType() == ReaderType.PINPLUS_AIR ? "usb" : "audio_pp";
                    break;
                case NOT_SET:
                    // NOT_SET is still sent, as "not_set", and only a warning is logged.
                    connectionType = "not_set";
                    Log.w("Connection mode should not be NOT_SET at that point");
                    break;
                default:
                    throw new IllegalStateException("Unknown connection mode" + CoreState.getConnectionMode());
            }
        } else {
            // With no mode at all, connection_type is passed on as null.
            Log.w("No connectionMode available, possibly because user already logged out.");
        }

        jsonUtil.setString(object, "connection_type", connectionType);
        addKV("log_level", "info");
        addKV("identifier", identifier);

        addKV("message", object);
    }


    @Override
    public Class getEventClass() {
        // Responses map to the base rpcEvent class, since no dedicated event type is used.
        return rpcEvent.class;
    }

    /**
     * Holds running totals of the indicator counters; mSendTimeouts accumulates each indicator's
     * ack timeouts. The duration total is a long and the rest are ints.
     */
    private class ReaderQualityIndicatorSummary {

        private int mAckRecv;
        private int mCmdLength;
        private long mDurationMs;
        private int mResend;
        private int mNackSent;
        private int mNackRecv;
        private int mRspLength;
        private int mSendTimeouts;

        public void add(ReaderQualityIndicator qualityIndicator) {
            mAckRecv += qualityIndicator.getAckRecv();
            mCmdLength += qualityIndicator.getCmdLength();
            mDurationMs += qualityIndicator.getDurationMs();
            mResend += qualityIndicator.getResend();
            mNackSent += qualityIndicator.getNackSent();
            mNackRecv += qualityIndicator.getNackRecv();
            mRspLength += qualityIndicator.getRspLength();
            mSendTimeouts += qualityIndicator.getAckTimeouts();
        }

        public int getAckRecv() {
            return mAckRecv;
        }

        public int getCmdLength() {
            return mCmdLength;
        }

        public long getDurationMs() {
            return mDurationMs;
        }

        public int getResend() {
            return mResend;
        }

        public int getRspLength() {
            return mRspLength;
        }

        public int getSendTimeouts() {
            return mSendTimeouts;
        }
    }
}

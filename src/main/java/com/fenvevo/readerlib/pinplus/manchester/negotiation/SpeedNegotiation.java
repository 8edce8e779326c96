package com.fenvevo.readerlib.pinplus.manchester.negotiation;

import android.content.Context;
import android.util.Base64;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.Devices.PinPlusReaderDevice;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.model.ReaderResponse;
import com.fenvevo.readerlib.pinplus.ReaderQualityIndicatorEvent;
import com.fenvevo.readerlib.pinplus.manchester.negotiation.model.NegotiationParameters;
import com.fenvevo.readerlib.pinplus.manchester.negotiation.model.SpeedNegotiationInfo;
import com.fenvevo.readerlib.pinplus.util.PinPlusUtils;
import com.fenvevo.readerlib.pinplus.util.Utils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Finds the fastest audio link a cable PIN+ reader and this phone manage. Starting from the start
 * dividers it first checks that the link works, then makes the reader send faster one divider at
 * a time until a step fails or the rx target is reached, then does the same for the phone's
 * sending speed. Each step is judged by echo messages. A failed step falls back to the last
 * working divider.
 * <p>
 * The reader's answers are handed in through onResponse and onError.
 */
public class SpeedNegotiation {

    public enum State {
        IDLE,
        VERIFYING,
        NEGOTIATING_RX,
        NEGOTIATING_TX
    }

    public enum Error {
        /** The reader did not answer correctly at the start speeds. */
        NO_COMMUNICATION,
        /** The reader did not take the messages. */
        READER_NOT_READY
    }

    public interface Callback {
        void onAborted(PinPlusReaderDevice reader, SpeedNegotiationInfo info);

        void onProcessedMessage(PinPlusReaderDevice reader, SpeedNegotiationInfo info, ReaderQualityIndicatorEvent event);

        void onStateChange(PinPlusReaderDevice reader, SpeedNegotiationInfo negotiationInfo, State state);

        void onError(PinPlusReaderDevice reader, SpeedNegotiationInfo info, Error error);
    }

    private enum Step {
        VERIFY,
        RX_TRY,
        RX_REVERT,
        TX_TRY
    }

    /**
     * Seconds the reader waits for the phone, as set with each speed.
     */
    private static final int READER_TIMEOUT_S = 30;
    private static final int ECHO_COUNT = 5;
    private static final int ECHO_LENGTH = 64;
    private static final int MESSAGE_TIMEOUT_MS = 3000;

    private final EventBus mEventBus;
    private final Random mRandom = new Random();

    private PinPlusReaderDevice mDevice;
    private Callback mCallback;
    private SpeedNegotiationInfo mInfo;
    private Step mStep;
    private int mCandidate;
    private List<byte[]> mEchoPayloads;
    private boolean mFinished = true;

    public SpeedNegotiation(Context context, EventBus eventBus) {
        mEventBus = eventBus;
    }

    /**
     * Starts negotiating with a ready reader. The outcome comes through the callback: IDLE
     * through onStateChange on success, otherwise onError or onAborted.
     */
    public void newNegotiatedPinPlusReaderDevice(PinPlusReaderDevice device, ReaderParameters readerParameters,
                                                 NegotiationParameters negotiationParameters, Callback callback) {
        mDevice = device;
        mCallback = callback;
        mInfo = new SpeedNegotiationInfo(negotiationParameters,
                readerParameters.buildUpon().setTxSampleRateDivider(negotiationParameters.getTxStart()).create());
        mFinished = false;
        if (!mEventBus.isRegistered(this)) {
            mEventBus.register(this);
        }

        mDevice.setReaderParameters(mInfo.getParameters());
        changeState(State.VERIFYING);
        sendStep(Step.VERIFY, negotiationParameters.getRxStart());
    }

    /**
     * The reader's answers to the last step.
     */
    public void onResponse(List<ReaderResponse> responses) {
        if (mFinished) {
            return;
        }
        handleStepResult(isStepSuccessful(responses));
    }

    /**
     * The last step failed on the reader or on the link.
     */
    public void onError(List<ReaderResponse> responses) {
        if (mFinished) {
            return;
        }
        handleStepResult(false);
    }

    public void abort() {
        if (mFinished) {
            return;
        }
        finishWith(null);
        mCallback.onAborted(mDevice, mInfo);
    }

    @Subscribe
    public void onReaderQualityIndicatorEvent(ReaderQualityIndicatorEvent event) {
        if (!mFinished) {
            mCallback.onProcessedMessage(mDevice, mInfo, event);
        }
    }

    private void handleStepResult(boolean successful) {
        Log.d("Speed negotiation step " + mStep + " at " + mCandidate + ": " + (successful ? "ok" : "failed"));
        NegotiationParameters parameters = mInfo.getNegotiationParameters();
        switch (mStep) {
            case VERIFY:
                if (successful) {
                    nextRxStep();
                } else {
                    fail(Error.NO_COMMUNICATION);
                }
                break;

            case RX_TRY:
                if (successful) {
                    mInfo.setRxDivider(mCandidate);
                    nextRxStep();
                } else {
                    // The reader now sends too fast to be heard; it still hears the phone, so it
                    // is told to go back to the last working speed.
                    sendStep(Step.RX_REVERT, mInfo.getRxDivider());
                }
                break;

            case RX_REVERT:
                if (successful) {
                    nextTxStep();
                } else {
                    fail(Error.NO_COMMUNICATION);
                }
                break;

            case TX_TRY:
                if (successful) {
                    mInfo.setTxDivider(mCandidate);
                    nextTxStep();
                } else {
                    applyTxDivider(mInfo.getTxDivider());
                    finishSuccessfully();
                }
                break;
        }
    }

    private void nextRxStep() {
        int candidate = mInfo.getRxDivider() - 1;
        if (candidate < mInfo.getNegotiationParameters().getRxTarget()) {
            nextTxStep();
            return;
        }
        changeState(State.NEGOTIATING_RX);
        sendStep(Step.RX_TRY, candidate);
    }

    private void nextTxStep() {
        int candidate = mInfo.getTxDivider() - 1;
        if (candidate < mInfo.getNegotiationParameters().getTxTarget()) {
            finishSuccessfully();
            return;
        }
        changeState(State.NEGOTIATING_TX);
        applyTxDivider(candidate);
        sendStep(Step.TX_TRY, candidate);
    }

    private void applyTxDivider(int txDivider) {
        mInfo.setParameters(mInfo.getParameters().buildUpon().setTxSampleRateDivider(txDivider).create());
        mDevice.setReaderParameters(mInfo.getParameters());
    }

    /**
     * Speed steps set the reader's speed first; every step except the revert checks the link with
     * echo messages.
     */
    private void sendStep(Step step, int candidate) {
        mStep = step;
        mCandidate = candidate;

        List<String> frames = new ArrayList<>();
        List<Integer> timeouts = new ArrayList<>();
        if (step != Step.TX_TRY) {
            frames.add(encode(PinPlusUtils.buildCommandFrame(PinPlusUtils.CMD_SET_COMM_PARAMS,
                    new byte[]{(byte) READER_TIMEOUT_S, (byte) candidate})));
            timeouts.add(MESSAGE_TIMEOUT_MS);
        }

        mEchoPayloads = new ArrayList<>();
        if (step != Step.RX_REVERT) {
            for (int i = 0; i < ECHO_COUNT; i++) {
                byte[] payload = new byte[ECHO_LENGTH];
                mRandom.nextBytes(payload);
                mEchoPayloads.add(payload);
                frames.add(encode(PinPlusUtils.buildCommandFrame(PinPlusUtils.CMD_ECHO, payload)));
                timeouts.add(MESSAGE_TIMEOUT_MS);
            }
        }

        if (!mDevice.processMessages(Utils.merge(frames, timeouts))) {
            fail(Error.READER_NOT_READY);
        }
    }

    /**
     * Every answer must be successful, and each echo must carry back exactly what was sent.
     */
    private boolean isStepSuccessful(List<ReaderResponse> responses) {
        int expected = mEchoPayloads.size() + (mStep != Step.TX_TRY ? 1 : 0);
        if (responses == null || responses.size() != expected) {
            return false;
        }
        for (ReaderResponse response : responses) {
            if (!response.isSuccessful()) {
                return false;
            }
        }
        int firstEcho = expected - mEchoPayloads.size();
        for (int i = 0; i < mEchoPayloads.size(); i++) {
            byte[] answer = PinPlusUtils.getResponseData(responses.get(firstEcho + i).getData());
            if (!Arrays.equals(answer, mEchoPayloads.get(i))) {
                return false;
            }
        }
        return true;
    }

    private void finishSuccessfully() {
        finishWith(State.IDLE);
    }

    private void fail(Error error) {
        finishWith(null);
        mCallback.onError(mDevice, mInfo, error);
    }

    /**
     * Ends the negotiation; a final state, if given, is announced last.
     */
    private void finishWith(State finalState) {
        mFinished = true;
        if (mEventBus.isRegistered(this)) {
            mEventBus.unregister(this);
        }
        if (finalState != null) {
            changeState(finalState);
        }
    }

    private void changeState(State state) {
        mCallback.onStateChange(mDevice, mInfo, state);
    }

    private static String encode(byte[] frame) {
        return Base64.encodeToString(frame, Base64.NO_WRAP);
    }
}

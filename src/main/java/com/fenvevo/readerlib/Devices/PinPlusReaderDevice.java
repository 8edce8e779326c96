package com.fenvevo.readerlib.Devices;

import android.util.Base64;
import android.util.Pair;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.model.PinPlusReaderError;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.model.ReaderResponse;
import com.fenvevo.readerlib.pinplus.ReaderQualityIndicator;
import com.fenvevo.readerlib.pinplus.ReaderQualityIndicatorEvent;
import com.fenvevo.readerlib.pinplus.model.PinPlusDeviceInfo;
import com.fenvevo.readerlib.pinplus.model.PinPlusParseErrorException;
import com.fenvevo.readerlib.pinplus.transport.PinPlusTransport;
import com.fenvevo.readerlib.pinplus.util.PinPlusUtils;
import com.fenvevo.readerlib.utils.HexUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A PIN+ reader (GMX or Air) behind a {@link PinPlusTransport}. Commands are sent one at a time
 * on the device's own thread; each waits for its answer before the next goes out. Results go to
 * the listener; a quality indicator for each exchange goes to the library's event bus.
 */
public class PinPlusReaderDevice extends CardReaderDevice implements PinPlusTransport.Listener {

    static final int DEFAULT_COMMAND_TIMEOUT_MS = 5 * 1000;
    /**
     * How long the reader waits for a card; the phone waits a little longer for its answer.
     */
    static final int WAIT_FOR_CARD_TIMEOUT_S = 60;
    private static final int WAIT_FOR_CARD_EXTRA_MS = 5 * 1000;

    /**
     * Marks a lost link in the answer queue, so a waiting command stops at once.
     */
    private static final byte[] LINK_LOST = new byte[0];

    private enum Kind {
        DEVICE_INFO,
        SET_COMM_PARAMS,
        WAIT_FOR_CARD,
        ENTER_PROTECTED_MODE,
        LEAVE_PROTECTED_MODE,
        PREPARE_FILE_LOAD,
        LOAD_FILE,
        RAW
    }

    private static class Command {
        private final Kind mKind;
        private final List<byte[]> mFrames;
        private final List<Integer> mTimeoutsMs;

        Command(Kind kind, byte[] frame, int timeoutMs) {
            this(kind, Collections.singletonList(frame), Collections.singletonList(timeoutMs));
        }

        Command(Kind kind, List<byte[]> frames, List<Integer> timeoutsMs) {
            mKind = kind;
            mFrames = frames;
            mTimeoutsMs = timeoutsMs;
        }
    }

    private ReaderParameters mReaderParameters;
    private final PinPlusTransport mTransport;
    private final LinkedBlockingQueue<byte[]> mAnswers = new LinkedBlockingQueue<>();
    private ExecutorService mExecutor;
    private volatile boolean mIsReady;
    private volatile PinPlusDeviceInfo mPinPlusDeviceInfo;
    private volatile boolean mHasTriedToLeaveProtectedMode;
    /**
     * The last command the reader refused because it is in protected mode. It runs again once
     * protected mode was left.
     */
    private Command mRefusedCommand;

    private final AtomicInteger mAckRecv = new AtomicInteger();
    private final AtomicInteger mNackSent = new AtomicInteger();
    private final AtomicInteger mNackRecv = new AtomicInteger();
    private final AtomicInteger mResend = new AtomicInteger();
    private final AtomicInteger mAckTimeouts = new AtomicInteger();

    public PinPlusReaderDevice(CardReaderManager cardReaderManager, ReaderParameters readerParameters, PinPlusTransport transport) {
        super(cardReaderManager, DeviceId.ID_PINPLUS);
        mReaderParameters = readerParameters;
        mTransport = transport;
        mTransport.configure(readerParameters);
    }

    /**
     * Applies new link settings, for example another audio speed during speed negotiation.
     */
    public void setReaderParameters(ReaderParameters readerParameters) {
        mReaderParameters = readerParameters;
        mTransport.configure(readerParameters);
    }

    /**
     * Opens the link. onReady follows once it is open, or a transport error when it fails.
     */
    @Override
    public synchronized boolean start(OnCardReaderListener listener) {
        mListener = listener;
        if (mExecutor == null) {
            mExecutor = Executors.newSingleThreadExecutor();
        }
        if (mListener != null) {
            mListener.onStarted(this);
        }
        mTransport.connect(this);
        return true;
    }

    @Override
    public synchronized boolean stop() {
        mIsReady = false;
        if (mExecutor != null) {
            mExecutor.shutdownNow();
            mExecutor = null;
        }
        mTransport.disconnect();
        mAnswers.offer(LINK_LOST);
        if (mListener != null) {
            mListener.onStopped(this);
        }
        return true;
    }

    /**
     * Cuts the link; a running command ends with a transport error.
     */
    @Override
    public void disconnect() {
        mIsReady = false;
        mTransport.disconnect();
        mAnswers.offer(LINK_LOST);
    }

    @Override
    public boolean isReady() {
        return mIsReady;
    }

    @Override
    public boolean isConnected() {
        return mTransport.isConnected();
    }

    /**
     * Null until the reader answered a device info request.
     */
    public PinPlusDeviceInfo getPinPlusDeviceInfo() {
        return mPinPlusDeviceInfo;
    }

    public boolean hasTriedToLeaveProtectedMode() {
        return mHasTriedToLeaveProtectedMode;
    }

    public void setHasTriedToLeaveProtectedMode(boolean hasTried) {
        mHasTriedToLeaveProtectedMode = hasTried;
    }

    /**
     * The answer comes through onDeviceInfoReceived, or onDeviceInfoError when it cannot be read.
     */
    public boolean deviceInfo() {
        return execute(new Command(Kind.DEVICE_INFO,
                PinPlusUtils.buildCommandFrame(PinPlusUtils.CMD_DEVICE_INFO, null), DEFAULT_COMMAND_TIMEOUT_MS));
    }

    /**
     * Sets how long the reader waits for the phone (in seconds) and the divider of the speed it
     * sends at. The answer comes through onSetComParams.
     */
    public boolean setComParameters(int timeout, int rxDivider) {
        byte[] parameters = new byte[]{(byte) timeout, (byte) rxDivider};
        return execute(new Command(Kind.SET_COMM_PARAMS,
                PinPlusUtils.buildCommandFrame(PinPlusUtils.CMD_SET_COMM_PARAMS, parameters), DEFAULT_COMMAND_TIMEOUT_MS));
    }

    /**
     * The reader waits up to a minute for a card; its answer comes through
     * onWaitingForCardResultPinPlus.
     */
    public boolean waitForCard() {
        byte[] parameters = new byte[]{(byte) (WAIT_FOR_CARD_TIMEOUT_S >> 8), (byte) WAIT_FOR_CARD_TIMEOUT_S};
        return execute(new Command(Kind.WAIT_FOR_CARD,
                PinPlusUtils.buildCommandFrame(PinPlusUtils.CMD_WAIT_FOR_CARD, parameters),
                WAIT_FOR_CARD_TIMEOUT_S * 1000 + WAIT_FOR_CARD_EXTRA_MS));
    }

    /**
     * The answer comes through onEnteredProtectedMode.
     */
    public boolean enterProtectedMode() {
        return execute(new Command(Kind.ENTER_PROTECTED_MODE,
                PinPlusUtils.buildCommandFrame(PinPlusUtils.CMD_ENTER_PROTECTED_MODE, null), DEFAULT_COMMAND_TIMEOUT_MS));
    }

    /**
     * Leaves protected mode with a plain command. On success the refused command runs again.
     */
    public boolean leaveProtectedModeUnencrypted() {
        return execute(new Command(Kind.LEAVE_PROTECTED_MODE,
                PinPlusUtils.buildCommandFrame(PinPlusUtils.CMD_LEAVE_PROTECTED_MODE, null), DEFAULT_COMMAND_TIMEOUT_MS));
    }

    /**
     * Leaves protected mode with a protected frame the server made (Base64). On success the
     * refused command runs again.
     */
    public boolean leaveProtectedMode(String command) {
        return execute(new Command(Kind.LEAVE_PROTECTED_MODE, Base64.decode(command, Base64.NO_WRAP),
                DEFAULT_COMMAND_TIMEOUT_MS));
    }

    /**
     * Announces a firmware file by its signature. The answer comes through
     * onPrepareFileLoadResult.
     */
    public boolean prepareFileLoad(byte[] signature) {
        return execute(new Command(Kind.PREPARE_FILE_LOAD,
                PinPlusUtils.buildCommandFrame(PinPlusUtils.CMD_PREPARE_FILE_LOAD, signature), DEFAULT_COMMAND_TIMEOUT_MS));
    }

    /**
     * Sends one block of the announced file; the first parameter byte flags the last block. The
     * answer comes through onLoadFileResult.
     */
    public boolean loadFile(byte[] block, boolean lastBlock) {
        byte[] parameters = new byte[block.length + 1];
        parameters[0] = (byte) (lastBlock ? 1 : 0);
        System.arraycopy(block, 0, parameters, 1, block.length);
        return execute(new Command(Kind.LOAD_FILE,
                PinPlusUtils.buildCommandFrame(PinPlusUtils.CMD_LOAD_FILE, parameters), DEFAULT_COMMAND_TIMEOUT_MS));
    }

    /**
     * Sends Base64 frames, each with its timeout in milliseconds (null for the default). All
     * answers come together through onProcessedMessage; a frame without answer ends the run with a
     * transport error carrying the answers so far.
     */
    public boolean processMessages(List<Pair<String, Integer>> messages) {
        List<byte[]> frames = new ArrayList<>(messages.size());
        List<Integer> timeouts = new ArrayList<>(messages.size());
        for (Pair<String, Integer> message : messages) {
            frames.add(Base64.decode(message.first, Base64.NO_WRAP));
            timeouts.add(message.second != null ? message.second : DEFAULT_COMMAND_TIMEOUT_MS);
        }
        return execute(new Command(Kind.RAW, frames, timeouts));
    }

    private synchronized boolean execute(final Command command) {
        if (!isReady() || mExecutor == null) {
            Log.e("PIN+ not ready, dropping " + command.mKind);
            return false;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                runCommand(command);
            }
        });
        return true;
    }

    private void runCommand(Command command) {
        List<ReaderResponse> responses = new ArrayList<>();
        for (int i = 0; i < command.mFrames.size(); i++) {
            byte[] answer = exchange(command.mKind, command.mFrames.get(i), command.mTimeoutsMs.get(i));
            if (answer == null) {
                Log.e("No answer from PIN+ to " + command.mKind);
                if (mListener != null) {
                    mListener.onError(this, responses, PinPlusReaderError.TRANSPORT_ERROR);
                }
                return;
            }
            responses.add(toReaderResponse(answer));
        }
        dispatch(command, responses);
    }

    /**
     * Sends one frame and waits for one answer; null when the link failed or nothing came in time.
     */
    private byte[] exchange(Kind kind, byte[] frame, int timeoutMs) {
        mAnswers.clear();
        resetLinkCounters();
        if (mCardReaderManager.isDebugLogging()) {
            Log.v("PIN+ > " + HexUtils.bsToString(frame, true));
        }

        long startedAt = System.currentTimeMillis();
        byte[] answer = null;
        if (mTransport.send(frame)) {
            try {
                answer = mAnswers.poll(timeoutMs, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (answer == LINK_LOST) {
            answer = null;
        }
        if (answer == null) {
            mAckTimeouts.incrementAndGet();
        } else if (mCardReaderManager.isDebugLogging()) {
            Log.v("PIN+ < " + HexUtils.bsToString(answer, true));
        }

        postQualityIndicator(new ReaderQualityIndicator(kind.name(), frame.length, answer == null ? 0 : answer.length,
                System.currentTimeMillis() - startedAt, mAckRecv.get(), mNackSent.get(), mNackRecv.get(),
                mResend.get(), mAckTimeouts.get()));
        return answer;
    }

    /**
     * Protected-mode answers are passed on as they are; only the server can read them.
     */
    private static ReaderResponse toReaderResponse(byte[] answer) {
        if (!PinPlusUtils.isResponseFrame(answer)) {
            return new ReaderResponse(answer, PinPlusReaderError.INVALID_RESPONSE);
        }
        if (PinPlusUtils.getMode(answer) == PinPlusUtils.MODE_PROTECTED) {
            return new ReaderResponse(answer);
        }
        int status = PinPlusUtils.getResponseStatus(answer);
        if (status != PinPlusUtils.STATUS_OK) {
            return new ReaderResponse(answer, PinPlusReaderError.fromStatusCode(status));
        }
        return new ReaderResponse(answer);
    }

    private void dispatch(Command command, List<ReaderResponse> responses) {
        OnCardReaderListener listener = mListener;
        if (listener == null) {
            return;
        }

        if (command.mKind == Kind.RAW) {
            listener.onProcessedMessage(this, responses);
            return;
        }

        ReaderResponse response = responses.get(0);
        if (!response.isSuccessful()) {
            if (command.mKind != Kind.LEAVE_PROTECTED_MODE
                    && (response.getReaderError() == PinPlusReaderError.NOT_ALLOWED
                    || response.getReaderError() == PinPlusReaderError.INVALID_SEQUENCE_NUMBER_IN_PROTECTED_MODE)) {
                mRefusedCommand = command;
            }
            listener.onError(this, responses, response.getReaderError());
            return;
        }

        switch (command.mKind) {
            case DEVICE_INFO:
                onDeviceInfoAnswer(listener, response);
                break;

            case SET_COMM_PARAMS:
                listener.onSetComParams(this);
                break;

            case WAIT_FOR_CARD:
                listener.onWaitingForCardResultPinPlus(this, response);
                break;

            case ENTER_PROTECTED_MODE:
                listener.onEnteredProtectedMode(this, response);
                break;

            case LEAVE_PROTECTED_MODE:
                Command refused = mRefusedCommand;
                mRefusedCommand = null;
                if (refused != null) {
                    runCommand(refused);
                }
                break;

            case PREPARE_FILE_LOAD:
                listener.onPrepareFileLoadResult(this);
                break;

            case LOAD_FILE:
                listener.onLoadFileResult(this);
                break;

            default:
                break;
        }
    }

    private void onDeviceInfoAnswer(OnCardReaderListener listener, ReaderResponse response) {
        try {
            PinPlusDeviceInfo info = PinPlusDeviceInfo.parse(PinPlusUtils.getResponseData(response.getData()));
            mPinPlusDeviceInfo = info;
            mDeviceInfo = new CardReaderDeviceInfo(mReaderParameters.getReaderType(), mReaderParameters.getConnectionMode(),
                    info.getDeviceName(), info.getSerialNumber(), info.getFirmwareVersionString(),
                    info.getFirmwareVersionInt(), info.getBaseFirmwareVersion(), info.getBatteryStatePercent());
            listener.onDeviceInfoReceived(this);
        } catch (PinPlusParseErrorException e) {
            Log.e("Cannot read PIN+ device info: " + e.getMessage());
            listener.onDeviceInfoError(e, mReaderParameters.getConnectionMode());
        }
    }

    private void postQualityIndicator(ReaderQualityIndicator indicator) {
        EventBus bus = mCardReaderManager.getEventBus();
        if (bus != null) {
            bus.post(new ReaderQualityIndicatorEvent(indicator));
        }
    }

    private void resetLinkCounters() {
        mAckRecv.set(0);
        mNackSent.set(0);
        mNackRecv.set(0);
        mResend.set(0);
        mAckTimeouts.set(0);
    }

    @Override
    public void onConnected() {
        mIsReady = true;
        if (mListener != null) {
            mListener.onReady(this);
        }
    }

    @Override
    public void onConnectionFailed() {
        mIsReady = false;
        if (mListener != null) {
            mListener.onError(this, null, PinPlusReaderError.TRANSPORT_ERROR);
        }
    }

    @Override
    public void onDisconnected() {
        mIsReady = false;
        mAnswers.offer(LINK_LOST);
        if (mListener != null) {
            mListener.onError(this, null, PinPlusReaderError.TRANSPORT_ERROR);
        }
    }

    @Override
    public void onFrameReceived(byte[] frame) {
        mAnswers.offer(frame);
    }

    @Override
    public void onLinkEvent(PinPlusTransport.LinkEvent event) {
        switch (event) {
            case ACK_RECEIVED:
                mAckRecv.incrementAndGet();
                break;
            case NACK_SENT:
                mNackSent.incrementAndGet();
                break;
            case NACK_RECEIVED:
                mNackRecv.incrementAndGet();
                break;
            case RESEND:
                mResend.incrementAndGet();
                break;
            case ACK_TIMEOUT:
                mAckTimeouts.incrementAndGet();
                break;
        }
    }
}

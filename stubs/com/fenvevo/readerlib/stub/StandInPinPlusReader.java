/*
 * Stand-in for a PIN+ card reader (GMX or Air) together with its Bluetooth Smart, USB or audio
 * link, which are hardware and not available here. It sits behind the library's transport seam
 * (PinPlusTransport) and answers PIN+ frames as a reader would; a test presents cards to it.
 * Install it with PinPlusTransports.setFactory(reader.asFactory()).
 */
package com.fenvevo.readerlib.stub;

import android.content.Context;

import com.fenvevo.readerlib.model.PinPlusReaderError;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.pinplus.model.PinPlusDeviceInfo;
import com.fenvevo.readerlib.pinplus.transport.PinPlusTransport;
import com.fenvevo.readerlib.pinplus.util.PinPlusUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A plain PIN+ reader. It answers on its own thread, one frame at a time, like a real link.
 * <ul>
 * <li>In protected mode only device info, echo, wait for card, display, power-off and leave
 * commands are allowed in plain frames; others get NOT_ALLOWED. Protected frames start with a
 * two byte sequence number that must count up by one, else INVALID_SEQUENCE_NUMBER_IN_PROTECTED_MODE;
 * they are answered with a protected frame of the sequence number, status 00 and the request
 * data, followed by the card data when a card is inserted.</li>
 * <li>The link only works down to the set minimum dividers; below them answers are lost.</li>
 * </ul>
 */
public class StandInPinPlusReader implements PinPlusTransport {

    private static final Charset ASCII = Charset.forName("US-ASCII");

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final LinkedBlockingQueue<byte[]> mPresentedCards = new LinkedBlockingQueue<>();

    private volatile Listener mListener;
    private volatile boolean mConnected;
    private volatile boolean mConnectable = true;
    private volatile boolean mPoweredOff;

    private final PinPlusDeviceInfo mDeviceInfo = new PinPlusDeviceInfo(100, 1, 0, 0, 1, "PP000001", "PIN+");
    private byte[] mInsertedCard;
    private boolean mInProtectedMode;
    private int mSequenceNumber;
    private int mKsnCounter;

    private int mRxDivider = ReaderParameters.DEFAULT_TX_SAMPLE_RATE_DIVIDER;
    private int mTxDivider = ReaderParameters.DEFAULT_TX_SAMPLE_RATE_DIVIDER;
    private int mMinRxDivider = 1;
    private int mMinTxDivider = 1;

    private byte[] mPreparedSignature;
    private final ByteArrayOutputStream mLoadingFile = new ByteArrayOutputStream();
    private byte[] mLastLoadedFile;

    /**
     * A transport factory that always links to this reader.
     */
    public PinPlusTransport.Factory asFactory() {
        return new PinPlusTransport.Factory() {
            @Override
            public PinPlusTransport create(Context context, ReaderParameters readerParameters) {
                return StandInPinPlusReader.this;
            }
        };
    }

    // What a test does with the reader

    /**
     * Inserts a card with the given chip data; a reader waiting for a card gets it at once.
     */
    public void presentCard(byte[] cardData) {
        mPresentedCards.add(cardData);
    }

    /**
     * False makes the reader unreachable, as when it is switched off or out of range.
     */
    public void setConnectable(boolean connectable) {
        mConnectable = connectable;
    }

    /**
     * The fastest speeds the link manages: the reader sending (rx) and the phone sending (tx).
     */
    public synchronized void setMinimumDividers(int minRxDivider, int minTxDivider) {
        mMinRxDivider = minRxDivider;
        mMinTxDivider = minTxDivider;
    }

    /**
     * The link breaks; the phone hears about it.
     */
    public void loseLink() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mConnected) {
                    mConnected = false;
                    mListener.onDisconnected();
                }
            }
        });
    }

    public synchronized int getRxDivider() {
        return mRxDivider;
    }

    /**
     * The divider the phone sends at, as the link was last configured.
     */
    public synchronized int getTxDivider() {
        return mTxDivider;
    }

    /**
     * The last file whose final block arrived.
     */
    public synchronized byte[] getLastLoadedFile() {
        return mLastLoadedFile;
    }

    // The link

    @Override
    public void connect(Listener listener) {
        mListener = listener;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mConnectable) {
                    mConnected = true;
                    mPoweredOff = false;
                    mListener.onConnected();
                } else {
                    mListener.onConnectionFailed();
                }
            }
        });
    }

    @Override
    public boolean send(final byte[] frame) {
        if (!mConnected) {
            return false;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mListener.onLinkEvent(LinkEvent.ACK_RECEIVED);
                byte[] answer = answer(frame);
                if (answer != null && mConnected) {
                    mListener.onFrameReceived(answer);
                }
            }
        });
        return true;
    }

    @Override
    public void disconnect() {
        mConnected = false;
    }

    @Override
    public boolean isConnected() {
        return mConnected;
    }

    @Override
    public synchronized void configure(ReaderParameters readerParameters) {
        mTxDivider = readerParameters.getTxSampleRateDivider();
    }

    // The reader

    /**
     * The answer to one frame, or null when none gets back to the phone.
     */
    private byte[] answer(byte[] frame) {
        byte command;
        byte[] parameters;
        synchronized (this) {
            if (mPoweredOff) {
                return null;
            }
            // A frame sent faster than the reader can hear is lost.
            if (mTxDivider < mMinTxDivider) {
                return null;
            }
            if (PinPlusUtils.getFrameLength(frame, frame.length) != frame.length) {
                return PinPlusUtils.buildResponseFrame((byte) 0, PinPlusReaderError.INVALID_PARAMETER.getErrorCode(), null);
            }
            byte[] payload = PinPlusUtils.getPayload(frame);
            if (PinPlusUtils.getMode(frame) == PinPlusUtils.MODE_PROTECTED) {
                return answerProtected(payload);
            }
            if (payload.length < 2) {
                return PinPlusUtils.buildResponseFrame((byte) 0, PinPlusReaderError.INVALID_PARAMETER.getErrorCode(), null);
            }
            command = payload[1];
            parameters = new byte[payload.length - 2];
            System.arraycopy(payload, 2, parameters, 0, parameters.length);

            if (mInProtectedMode && !isAllowedInProtectedMode(command)) {
                return PinPlusUtils.buildResponseFrame(command, PinPlusReaderError.NOT_ALLOWED.getErrorCode(), null);
            }
        }

        if (command == PinPlusUtils.CMD_WAIT_FOR_CARD) {
            return waitForCard(parameters);
        }

        synchronized (this) {
            byte[] answer = answerPlain(command, parameters);
            // The reader answers at its own speed; too fast for the phone and the answer is lost.
            if (mRxDivider < mMinRxDivider) {
                return null;
            }
            return answer;
        }
    }

    private static boolean isAllowedInProtectedMode(byte command) {
        return command == PinPlusUtils.CMD_DEVICE_INFO || command == PinPlusUtils.CMD_ECHO
                || command == PinPlusUtils.CMD_WAIT_FOR_CARD || command == PinPlusUtils.CMD_DISPLAY_TEXT
                || command == PinPlusUtils.CMD_POWER_OFF
                || command == PinPlusUtils.CMD_LEAVE_PROTECTED_MODE;
    }

    private byte[] answerPlain(byte command, byte[] parameters) {
        switch (command) {
            case PinPlusUtils.CMD_DEVICE_INFO:
                return ok(command, mDeviceInfo.toBytes());

            case PinPlusUtils.CMD_ECHO:
                return ok(command, parameters);

            case PinPlusUtils.CMD_SET_COMM_PARAMS:
                if (parameters.length < 2) {
                    return error(command, PinPlusReaderError.INVALID_PARAMETER);
                }
                mRxDivider = parameters[1] & 0xFF;
                return ok(command, null);

            case PinPlusUtils.CMD_ENTER_PROTECTED_MODE:
                mInProtectedMode = true;
                mSequenceNumber = 0;
                mKsnCounter++;
                byte[] serial = mDeviceInfo.getSerialNumber().getBytes(ASCII);
                byte[] ksn = new byte[10];
                System.arraycopy(serial, 0, ksn, 0, Math.min(serial.length, 7));
                ksn[7] = (byte) (mKsnCounter >> 16);
                ksn[8] = (byte) (mKsnCounter >> 8);
                ksn[9] = (byte) mKsnCounter;
                return ok(command, ksn);

            case PinPlusUtils.CMD_LEAVE_PROTECTED_MODE:
                mInProtectedMode = false;
                mSequenceNumber = 0;
                return ok(command, null);

            case PinPlusUtils.CMD_PREPARE_FILE_LOAD:
                if (parameters.length == 0) {
                    return error(command, PinPlusReaderError.INVALID_PARAMETER);
                }
                mPreparedSignature = parameters;
                mLoadingFile.reset();
                return ok(command, null);

            case PinPlusUtils.CMD_LOAD_FILE:
                if (mPreparedSignature == null || parameters.length == 0) {
                    return error(command, PinPlusReaderError.NOT_ALLOWED);
                }
                mLoadingFile.write(parameters, 1, parameters.length - 1);
                if (parameters[0] == 1) {
                    mLastLoadedFile = mLoadingFile.toByteArray();
                    mPreparedSignature = null;
                }
                return ok(command, null);

            case PinPlusUtils.CMD_DISPLAY_TEXT:
                return ok(command, null);

            case PinPlusUtils.CMD_POWER_OFF:
                mPoweredOff = true;
                mInProtectedMode = false;
                return ok(command, null);

            default:
                return error(command, PinPlusReaderError.UNKNOWN_COMMAND);
        }
    }

    /**
     * Waits up to the given seconds for a card, outside the lock so a card can be presented
     * meanwhile. The answer carries the card data.
     */
    private byte[] waitForCard(byte[] parameters) {
        int seconds = parameters.length >= 2 ? ((parameters[0] & 0xFF) << 8) | (parameters[1] & 0xFF) : 0;
        byte[] card;
        synchronized (this) {
            card = mInsertedCard;
        }
        if (card == null) {
            try {
                card = mPresentedCards.poll(seconds, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                card = null;
            }
        }
        synchronized (this) {
            if (card == null) {
                return error(PinPlusUtils.CMD_WAIT_FOR_CARD, PinPlusReaderError.TIMEOUT);
            }
            mInsertedCard = card;
            return ok(PinPlusUtils.CMD_WAIT_FOR_CARD, card);
        }
    }

    private byte[] answerProtected(byte[] payload) {
        if (!mInProtectedMode || payload.length < 2) {
            return PinPlusUtils.buildResponseFrame((byte) 0, PinPlusReaderError.NOT_ALLOWED.getErrorCode(), null);
        }
        int sequence = ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF);
        if (sequence != mSequenceNumber + 1) {
            return PinPlusUtils.buildResponseFrame((byte) 0,
                    PinPlusReaderError.INVALID_SEQUENCE_NUMBER_IN_PROTECTED_MODE.getErrorCode(), null);
        }
        mSequenceNumber = sequence;

        byte[] cardAnswer = cardAnswer(Arrays.copyOfRange(payload, 2, payload.length), mInsertedCard);
        byte[] answer = new byte[3 + cardAnswer.length];
        answer[0] = payload[0];
        answer[1] = payload[1];
        answer[2] = PinPlusUtils.STATUS_OK;
        System.arraycopy(cardAnswer, 0, answer, 3, cardAnswer.length);
        if (mRxDivider < mMinRxDivider) {
            return null;
        }
        return PinPlusUtils.buildFrame(PinPlusUtils.MODE_PROTECTED, answer);
    }

    /**
     * What the inserted card answers to a message relayed to it: the message followed by the card's
     * data, which ends with the card's status word; with no card, the message alone. The chip &
     * signature reader stand-in (com.datecs.audioreader.AudioJackReader) answers the same way.
     */
    public static byte[] cardAnswer(byte[] message, byte[] card) {
        byte[] answer = Arrays.copyOf(message, message.length + (card == null ? 0 : card.length));
        if (card != null) {
            System.arraycopy(card, 0, answer, message.length, card.length);
        }
        return answer;
    }

    private static byte[] ok(byte command, byte[] data) {
        return PinPlusUtils.buildResponseFrame(command, PinPlusUtils.STATUS_OK, data);
    }

    private static byte[] error(byte command, PinPlusReaderError error) {
        return PinPlusUtils.buildResponseFrame(command, error.getErrorCode(), null);
    }
}

/*
 * Stand-in for the Datecs audio reader SDK (com.datecs.audioreader), which is not served.
 * This class plays the reader hardware on the other end of the audio jack: a test attaches it,
 * presents cards to it and reads what it received. With nothing attached the jack stays silent.
 */
package com.datecs.audioreader;

import com.fenvevo.readerlib.stub.StandInPinPlusReader;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The simulated Datecs reader behind the audio jack. One instance stands for the single jack of
 * the phone.
 */
public class AudioJackReader {

    /**
     * Answers one EMV message in place of the inserted card.
     */
    public interface MessageResponder {
        byte[] respond(byte[] request) throws AudioReaderException;
    }

    private static final AudioJackReader sInstance = new AudioJackReader();

    private volatile boolean mAttached;
    private volatile boolean mPoweredOn;
    private String mName = "Chip & Signature";
    private String mVersion = "1.0";
    private boolean mEmv = true;
    private String mSerialNumber = "DC000001";
    private int mBatteryPercent = 90;
    private int mKsnCounter;
    private MessageResponder mMessageResponder;
    private final LinkedBlockingQueue<AudioReader.FinancialCard> mCards = new LinkedBlockingQueue<>();
    private AudioReader.FinancialCard mInsertedChipCard;
    private final ByteArrayOutputStream mFirmware = new ByteArrayOutputStream();

    public static AudioJackReader getInstance() {
        return sInstance;
    }

    /**
     * Plugs a reader with the given identity into the jack.
     */
    public synchronized void attach(String name, String version, boolean emv, String serialNumber, int batteryPercent) {
        mName = name;
        mVersion = version;
        mEmv = emv;
        mSerialNumber = serialNumber;
        mBatteryPercent = batteryPercent;
        mAttached = true;
    }

    /**
     * Unplugs the reader: it loses power and any card in it.
     */
    public synchronized void detach() {
        mAttached = false;
        mPoweredOn = false;
        mCards.clear();
        mInsertedChipCard = null;
    }

    /**
     * Swipes or inserts a card. A card read takes it; an EMV reset keeps it inserted, and its data
     * is then its chip's answer, ending with the status word.
     */
    public void presentCard(String number, String holder, int month, int year, byte[] data) {
        mCards.add(new AudioReader.FinancialCard(number, holder, month, year, data));
    }

    public synchronized void setMessageResponder(MessageResponder messageResponder) {
        mMessageResponder = messageResponder;
    }

    /**
     * The firmware bytes received by the last complete or stopped update.
     */
    public synchronized byte[] getReceivedFirmware() {
        return mFirmware.toByteArray();
    }

    void powerOn() throws java.io.IOException {
        checkAttached();
        mPoweredOn = true;
    }

    void powerOff() throws java.io.IOException {
        checkAttached();
        mPoweredOn = false;
    }

    synchronized AudioReader.Identification identify() throws java.io.IOException {
        checkPowered();
        return new AudioReader.Identification(mName, mVersion, mEmv);
    }

    synchronized String serialNumber() throws java.io.IOException {
        checkPowered();
        return mSerialNumber;
    }

    synchronized AudioReader.Battery battery() throws java.io.IOException {
        checkPowered();
        return new AudioReader.Battery(mBatteryPercent);
    }

    /**
     * Waits for a card and hands it over, taking it out of the reader.
     */
    AudioReader.FinancialCard takeCard(long timeoutMs) throws AudioReaderException, java.io.IOException {
        checkPowered();
        try {
            AudioReader.FinancialCard card = mCards.poll(timeoutMs, TimeUnit.MILLISECONDS);
            if (card == null) {
                throw new AudioReaderException(AudioReaderException.STATUS_TIMEOUT, "No card presented");
            }
            checkAttached();
            return card;
        } catch (InterruptedException e) {
            throw new java.io.IOException("Interrupted while waiting for a card");
        }
    }

    /**
     * Waits for a chip card to be inserted and resets it. Returns false when no card came in time.
     */
    boolean resetChipCard(long timeoutMs) throws java.io.IOException {
        checkPowered();
        AudioReader.FinancialCard card;
        synchronized (this) {
            card = mInsertedChipCard;
        }
        if (card == null) {
            try {
                card = mCards.poll(timeoutMs, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                throw new java.io.IOException("Interrupted while waiting for a card");
            }
            if (card == null) {
                return false;
            }
            synchronized (this) {
                mInsertedChipCard = card;
            }
        }
        return true;
    }

    synchronized byte[] enterProtectedMode() throws java.io.IOException {
        checkPowered();
        mKsnCounter++;
        // Key serial number: the serial number bytes padded to 7, then a 3 byte transaction counter.
        byte[] ksn = new byte[10];
        byte[] serial = mSerialNumber.getBytes();
        System.arraycopy(serial, 0, ksn, 0, Math.min(serial.length, 7));
        ksn[7] = (byte) (mKsnCounter >> 16);
        ksn[8] = (byte) (mKsnCounter >> 8);
        ksn[9] = (byte) mKsnCounter;
        return ksn;
    }

    /**
     * A test's responder answers; else the inserted chip card answers as the PIN+ stand-in's card
     * does, with the request followed by the card's data (ending with its status word); with no
     * card inserted, the request and 90 00.
     */
    byte[] processMessage(byte[] request) throws AudioReaderException, java.io.IOException {
        checkPowered();
        MessageResponder responder;
        AudioReader.FinancialCard card;
        synchronized (this) {
            responder = mMessageResponder;
            card = mInsertedChipCard;
        }
        if (responder != null) {
            return responder.respond(request);
        }
        return StandInPinPlusReader.cardAnswer(request, card != null ? card.data : new byte[]{(byte) 0x90, 0x00});
    }

    synchronized void startFirmware() throws java.io.IOException {
        checkPowered();
        mFirmware.reset();
    }

    synchronized void receiveFirmwareBlock(byte[] block, int offset, int length) throws java.io.IOException {
        checkPowered();
        mFirmware.write(block, offset, length);
    }

    private void checkAttached() throws java.io.IOException {
        if (!mAttached) {
            throw new java.io.IOException("No reader attached");
        }
    }

    private void checkPowered() throws java.io.IOException {
        checkAttached();
        if (!mPoweredOn) {
            throw new java.io.IOException("Reader is powered off");
        }
    }
}

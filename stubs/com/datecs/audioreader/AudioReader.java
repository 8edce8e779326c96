/*
 * Stand-in for the Datecs audio reader SDK (com.datecs.audioreader), which is not served.
 * Only the members the reader library calls are here; the hardware is played by AudioJackReader.
 */
package com.datecs.audioreader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One open connection to the reader on the audio jack.
 */
public class AudioReader {

    /** How long a card read waits for a swipe. */
    public static final int CARD_READ_TIMEOUT_MS = 20000;
    /** Firmware goes to the reader in blocks of this size. */
    public static final int FIRMWARE_BLOCK_SIZE = 256;

    /** The card was inserted and reset. */
    public static final int CARD_RESET_OK = 0;
    /** No card was inserted in time. */
    public static final int CARD_RESET_TIMEOUT = 1;

    public static class Identification {
        public final String name;
        public final String version;
        /** True for readers that run EMV transactions; false for card-data-only readers. */
        public final boolean emv;

        Identification(String name, String version, boolean emv) {
            this.name = name;
            this.version = version;
            this.emv = emv;
        }

        @Override
        public String toString() {
            return "Identification{name=" + name + ", version=" + version + ", emv=" + emv + "}";
        }
    }

    public static class Battery {
        public final int percent;

        Battery(int percent) {
            this.percent = percent;
        }
    }

    public static class FinancialCard {
        public final String number;
        public final String holder;
        public final int month;
        public final int year;
        /** Encrypted card data as the reader hands it over. */
        public final byte[] data;

        FinancialCard(String number, String holder, int month, int year, byte[] data) {
            this.number = number;
            this.holder = holder;
            this.month = month;
            this.year = year;
            this.data = data;
        }
    }

    public static class CardResetResponse {
        /** CARD_RESET_OK or CARD_RESET_TIMEOUT. */
        public final int result;

        CardResetResponse(int result) {
            this.result = result;
        }
    }

    public static class FirmwareInformation {
        public final byte[] firmware;

        FirmwareInformation(byte[] firmware) {
            this.firmware = firmware;
        }

        @Override
        public String toString() {
            return "FirmwareInformation{length=" + firmware.length + "}";
        }
    }

    /**
     * Called after each block; returning true stops the update.
     */
    public interface OnUpdateFirmwareListener {
        boolean onDataSend(int bytesSent, int totalBytes);
    }

    private final AudioJackReader mHardware;
    private boolean mClosed;
    private byte[] mLastSentData;
    private byte[] mLastRecvData;
    private int mLastRetries;

    AudioReader(AudioJackReader hardware) {
        mHardware = hardware;
    }

    /**
     * Reads a whole firmware file. The file is the firmware image itself.
     */
    public static FirmwareInformation getFirmwareFileInformation(InputStream istream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = istream.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        if (out.size() == 0) {
            throw new IOException("Empty firmware file");
        }
        return new FirmwareInformation(out.toByteArray());
    }

    public void powerOn() throws IOException {
        checkOpen();
        mHardware.powerOn();
    }

    public void powerOff() throws IOException {
        checkOpen();
        mHardware.powerOff();
    }

    public void close() {
        mClosed = true;
    }

    public Identification getIdent() throws AudioReaderException, IOException {
        checkOpen();
        return mHardware.identify();
    }

    public String getSerialNumber() throws IOException {
        checkOpen();
        return mHardware.serialNumber();
    }

    public Battery getBattery() throws AudioReaderException, IOException {
        checkOpen();
        return mHardware.battery();
    }

    public FinancialCard getFinancialCard() throws AudioReaderException, IOException {
        checkOpen();
        return mHardware.takeCard(CARD_READ_TIMEOUT_MS);
    }

    public byte[] enterProtectedMode() throws AudioReaderException, IOException {
        checkOpen();
        return mHardware.enterProtectedMode();
    }

    public byte[] processMessage(byte[] request) throws AudioReaderException, IOException {
        checkOpen();
        mLastSentData = request;
        mLastRetries = 0;
        mLastRecvData = mHardware.processMessage(request);
        return mLastRecvData;
    }

    public CardResetResponse waitForCardAndEMVReset(int timeoutMs) throws AudioReaderException, IOException {
        checkOpen();
        return new CardResetResponse(mHardware.resetChipCard(timeoutMs) ? CARD_RESET_OK : CARD_RESET_TIMEOUT);
    }

    public void updateFirmware(FirmwareInformation fi, OnUpdateFirmwareListener listener) throws AudioReaderException, IOException {
        checkOpen();
        if (fi == null || fi.firmware == null || fi.firmware.length == 0) {
            throw new AudioReaderException(AudioReaderException.STATUS_INVALID_FIRMWARE, "No firmware");
        }
        mHardware.startFirmware();
        int total = fi.firmware.length;
        int sent = 0;
        while (sent < total) {
            int length = Math.min(FIRMWARE_BLOCK_SIZE, total - sent);
            mHardware.receiveFirmwareBlock(fi.firmware, sent, length);
            sent += length;
            if (listener != null && listener.onDataSend(sent, total)) {
                return;
            }
        }
    }

    public byte[] getLastSentData() {
        return mLastSentData;
    }

    public byte[] getLastRecvData() {
        return mLastRecvData;
    }

    public int getLastRetries() {
        return mLastRetries;
    }

    private void checkOpen() throws IOException {
        if (mClosed) {
            throw new IOException("Reader is closed");
        }
    }
}

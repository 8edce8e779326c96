/*
 * Drives a chip card reader plugged into the headset (TRRS) jack through a single worker thread
 * fed by a command queue. startReaderThread makes a new queue and thread; readCard and
 * updateFirmware queue commands only while isReady holds. The thread takes them in order, and for
 * each one opens a reader from AudioReaderManager, powers it on, does the work and closes it. Card
 * data, firmware progress and errors go to the listener. mIsReaderStopping is written by the
 * caller side and read by the thread, so card data that arrives after a stop becomes error 2.
 * stopReaderThread queues StopReader, which ends the loop, and onStopped follows.
 */
package com.fenvevo.readerlib.Devices;

import android.content.Context;
import android.os.SystemClock;

import com.datecs.audioreader.AudioReader;
import com.datecs.audioreader.AudioReaderException;
import com.datecs.audioreader.AudioReaderManager;
import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.model.ChipSigReaderError;
import com.fenvevo.readerlib.model.ReaderCommandType;
import com.fenvevo.readerlib.model.UpdateDatecsFirmwareInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;

public class DatecsTRRSChipReaderDevice extends AbstractDatecsReaderDevice {

    /**
     * Volatile because startReaderThread and stopReaderThread write it on the caller's thread
     * while sendGetCardInfo reads it on the worker thread.
     */
    private volatile boolean mIsReaderStopping;

    /**
     * Null until a start, and null again after stopReaderThread; a non-null thread that has
     * already finished is replaced on the next start.
     */
    private TRRSReaderThread mReaderThread = null;

    /**
     * Replaced on every start and always set together with mReaderThread, so it is non-null
     * whenever mReaderThread is; the worker thread keeps its own reference to the queue it was
     * built with.
     */
    private LinkedBlockingQueue<ReaderCommand> mMessageQueue = null;

    public DatecsTRRSChipReaderDevice(CardReaderManager cardReaderManager) {
        super(cardReaderManager, DeviceId.ID_DATECS_CHIP);
    }

    @Override
    protected boolean startReaderThread() {
        boolean res;

        // The isAlive check lets a thread that already ended, for example after the device never
        // became ready, be replaced without a stop.
        if (mReaderThread != null && mReaderThread.isAlive()) {
            res = false;

        } else {
            if (!mAudioPlugStateManager.isTrrsConnected()) {
                res = false;

            } else {
                // Each start gets a fresh queue, so commands left over from an earlier run are
                // never taken by the new thread, and a stop of an earlier run no longer counts.
                mIsReaderStopping = false;
                mMessageQueue = new LinkedBlockingQueue<>();
                mReaderThread = new TRRSReaderThread(getContext(), mMessageQueue, this, mListener);
                mReaderThread.start();
                res = true;
            }
        }

        return res;
    }

    @Override
    public void disconnect() {

    }

    @Override
    protected boolean stopReaderThread() {
        boolean res;

        mIsReaderStopping = true;
        if (mReaderThread != null) {
            // Queued even when no longer ready (plug removed), or the thread would wait forever.
            mMessageQueue.offer(new ReaderCommand(ReaderCommandType.StopReader));
            // Clearing the field lets a new start proceed at once while the old thread finishes
            // its current command on its own queue; stopFirmwareUpdate no longer reaches that old
            // thread.
            mReaderThread = null;
            res = true;
        } else {
            res = false;
        }

        return res;
    }

    /**
     * When the reader is not ready, nothing is queued and error 1 goes to onCardReaderError, yet
     * the result is still true; false comes only from an interrupted put.
     */
    private boolean sendReaderCommand(ReaderCommand msg) {
        boolean res;
        Log.v("sendReaderCommand() called with: command = [" + msg + "]");
        try {
            if (isReady()) {
                mMessageQueue.put(msg);
            } else {
                onCardReaderError(new ChipSigReaderError(1));
            }
            res = true;
        } catch (InterruptedException ignore) {
            res = false;
        }

        return res;
    }

    @Override
    public boolean isReady() {
        // Both conditions are needed: the plug can be in while the reader state is not
        // STATE_STARTED, and the state can still read started after the plug is pulled.
        return mAudioPlugStateManager.isTrrsConnected() && mReaderState == ReaderState.STATE_STARTED;
    }

    public boolean readCard() {
        ReaderCommand command = new ReaderCommand(ReaderCommandType.GetCardInfo);
        return sendReaderCommand(command);
    }

    public boolean updateFirmware(AudioReader.FirmwareInformation fi) {
        ReaderCommand command = new ReaderCommand(ReaderCommandType.UpdateFirmware, fi);
        return sendReaderCommand(command);
    }

    public AudioReader.FirmwareInformation getFirmwareFileInformation(InputStream istream) throws IOException {
        return AudioReader.getFirmwareFileInformation(istream);
    }

    /**
     * Only sets a flag on the current thread, which the firmware progress callback reads; with no
     * thread it does nothing.
     */
    public void stopFirmwareUpdate() {
        if (mReaderThread != null) {
            mReaderThread.stopFirmwareUpdate();
        }
    }

    /**
     * Immutable message between caller and worker thread; firmware information is only present for
     * UpdateFirmware and is null for the other types.
     */
    static class ReaderCommand {
        private final ReaderCommandType mType;
        private final AudioReader.FirmwareInformation mFirmwareInformation;

        ReaderCommand(ReaderCommandType type) {
            mType = type;
            mFirmwareInformation = null;
        }

        ReaderCommand(ReaderCommandType type, AudioReader.FirmwareInformation firmwareInformation) {
            mType = type;
            mFirmwareInformation = firmwareInformation;
        }

        public ReaderCommandType getType() {
            return mType;
        }

        public AudioReader.FirmwareInformation getFirmwareInformation() {
            return mFirmwareInformation;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("ReaderCommand{");
            sb.append("mType=").append(mType);
            sb.append(", mFirmwareInformation=").append(mFirmwareInformation);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Inner (non-static) class, so it reads the outer mIsReaderStopping directly, while its own
     * mMessageQueue field hides the outer one.
     */
    class TRRSReaderThread extends BaseReaderThread {

        /**
         * Readiness is probed once at once and then every 250 ms until 2500 ms have passed, which
         * gives about ten more probes, plus the time each probe takes.
         */
        private static final int TIMEOUT_DEVICE_READY_MS = 2500;
        private static final int POLL_INTERVAL_DEVICE_READY_MS = 250;

        private Context mContext;

        private LinkedBlockingQueue<ReaderCommand> mMessageQueue;

        private DatecsTRRSChipReaderDevice mDevice;

        private volatile boolean mStopFirmwareUpdate;

        public TRRSReaderThread(Context context, LinkedBlockingQueue<ReaderCommand> messageQueue, DatecsTRRSChipReaderDevice device, OnCardReaderListener listener) {
            super(listener);
            mContext = context;
            mMessageQueue = messageQueue;
            mDevice = device;
        }

        /**
         * onStarted and onStopped are each called once per run, whether or not the device became
         * ready. An exception from a command, including an interrupted take, is reported as error
         * 1 and the loop goes on; only a StopReader command ends it.
         */
        @Override
        public void run() {
            if (mCardReaderListener != null) {
                mCardReaderListener.onStarted(mDevice);
            }

            if (waitForDeviceReady()) {
                if (mCardReaderListener != null) {
                    mCardReaderListener.onReady(mDevice);
                }

                boolean isRunning = true;
                while (isRunning) {
                    try {
                        ReaderCommand command = mMessageQueue.take();

                        Log.d("Sending " + command.getType().name());
                        switch (command.getType()) {
                            case GetCardInfo:
                                sendGetCardInfo();
                                break;

                            case UpdateFirmware:
                                sendUpdateFirmware(command.getFirmwareInformation());
                                break;

                            case StopReader:
                                isRunning = false;
                                break;
                        }
                    } catch (Exception e) {
                        sendError(mDevice, new ChipSigReaderError(1));
                    }
                }
            } else {
                sendError(mDevice, new ChipSigReaderError(1));
            }

            if (mCardReaderListener != null) {
                mCardReaderListener.onStopped(mDevice);
            }
        }

        /**
         * Each read uses its own reader and power cycle. If an exception is thrown before
         * powerOff, that step is skipped, but the finally block still closes the reader.
         */
        private void sendGetCardInfo() {
            AudioReader reader = null;

            try {
                reader = AudioReaderManager.getReader(mContext);
                reader.powerOn();
                DatecsTRRSChipReaderCardInfo info = new DatecsTRRSChipReaderCardInfo(reader.getFinancialCard());

                // Data is delivered only when a listener exists and no stop has been requested; in
                // any other case the read is reported as error 2.
                if ((mCardReaderListener != null) && (!mIsReaderStopping)) {
                    mCardReaderListener.onReadComplete(mDevice, info);
                } else {
                    Log.w("Card info got back when already stopping");
                    sendError(mDevice, new ChipSigReaderError(2));
                }

                reader.powerOff();

            } catch (AudioReaderException e) {
                Log.e("AudioReaderException " + e);
                // The library's status code is passed on unchanged as the error code.
                sendError(mDevice, new ChipSigReaderError(e.getStatusCode()));

            } catch (Exception e) {
                Log.e("Exception " + e);
                // Outside a stop, other failures map to the generic error 1; during a stop they
                // map to 2, the same code used for late card data.
                if (mIsReaderStopping) {
                    Log.w("Reader already stopping");
                    sendError(mDevice, new ChipSigReaderError(2));
                } else {
                    sendError(mDevice, new ChipSigReaderError(1));
                }

            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }

        /**
         * On each chunk sent, progress goes to the listener and the current stop flag is returned
         * to the library. When the call returns, a final progress event is sent: 0/0 if a stop was
         * requested, otherwise the full length twice, e.g. 1000/1000 for a 1000-byte image.
         */
        private void sendUpdateFirmware(final AudioReader.FirmwareInformation fi) {
            AudioReader reader = null;
            try {
                reader = AudioReaderManager.getReader(mContext);
                reader.powerOn();
                reader.updateFirmware(fi, new AudioReader.OnUpdateFirmwareListener() {
                    @Override
                    public boolean onDataSend(int bytesSent, int totalBytes) {
                        if (mCardReaderListener != null) {
                            mCardReaderListener.onUpdateFirmwareInfo(mDevice, new UpdateDatecsFirmwareInfo(bytesSent, totalBytes));
                        }

                        Log.d("bytesSent/totalBytes: " + bytesSent + "/" + totalBytes);
                        Log.d(" mStopFirmwareUpdate: " + mStopFirmwareUpdate);
                        return mStopFirmwareUpdate;
                    }
                });
                if (mStopFirmwareUpdate) {
                    // The flag is cleared only here, so a stop requested while no update is
                    // running stays set until the next update consumes it.
                    mStopFirmwareUpdate = false;
                    if (mCardReaderListener != null) {
                        mCardReaderListener.onUpdateFirmwareInfo(mDevice, new UpdateDatecsFirmwareInfo(0, 0));
                    }
                } else {
                    if (mCardReaderListener != null) {
                        mCardReaderListener.onUpdateFirmwareInfo(mDevice, new UpdateDatecsFirmwareInfo(fi.firmware.length, fi.firmware.length));
                    }
                }
                reader.powerOff();
            } catch (AudioReaderException are) {
                Log.e("AudioReaderException thrown during update: ", are);
                sendError(mDevice, new ChipSigReaderError(are.getStatusCode()));

            } catch (Exception e) {
                sendError(mDevice, new ChipSigReaderError(1));
                Log.e("Exception thrown during update: ", e);
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }

        /**
         * Counts as connected when getReader and powerOn both succeed. The reader is always
         * powered off and closed again, and a failed powerOff is only logged so that close still
         * runs.
         */
        private boolean isAudioReaderDeviceConnected() {
            boolean connected = false;
            AudioReader reader = null;

            try {
                reader = AudioReaderManager.getReader(mContext);
                reader.powerOn();
                connected = true;
            } catch (Exception e) {
                Log.e("Exception during getting the reader or powerOn(): ", e);
            } finally {
                if (reader != null) {
                    try {
                        reader.powerOff();
                    } catch (Exception e) {
                        Log.e("Exception during powerOff(): ", e);
                    }
                    reader.close();
                }
            }

            return connected;
        }

        private boolean waitForDeviceReady() {
            // Uses wall-clock time. Because the deadline is checked before sleeping, the last
            // probe can begin up to one poll interval after the deadline.
            long endTime = System.currentTimeMillis() + TIMEOUT_DEVICE_READY_MS;
            boolean ready = isAudioReaderDeviceConnected();

            while (!ready && endTime > System.currentTimeMillis()) {
                SystemClock.sleep(POLL_INTERVAL_DEVICE_READY_MS);
                ready = isAudioReaderDeviceConnected();
            }

            return ready;
        }

        public boolean isStopFirmwareUpdate() {
            return mStopFirmwareUpdate;
        }

        public void stopFirmwareUpdate() {
            mStopFirmwareUpdate = true;
        }
    }

    /**
     * Exposes the library's FinancialCard through CardInfo by reading its fields directly, with no
     * copying or validation.
     */
    public static class DatecsTRRSChipReaderCardInfo implements CardInfo {
        /**
         * A card number of exactly 19 characters marks the card as ELV; any other length, such as
         * 16, does not.
         */
        private static final int ELV_CARD_NUMBER_LENGTH = 19;

        private AudioReader.FinancialCard mCardInfo;

        protected DatecsTRRSChipReaderCardInfo(AudioReader.FinancialCard cardInfo) {
            mCardInfo = cardInfo;
        }

        @Override
        public String getCard() {
            return mCardInfo.number;
        }

        @Override
        public String getHolder() {
            return mCardInfo.holder;
        }

        @Override
        public int getMonth() {
            return mCardInfo.month;
        }

        @Override
        public int getYear() {
            return mCardInfo.year;
        }

        @Override
        public byte[] getData() {
            return mCardInfo.data;
        }

        @Override
        public boolean isEncrypted() {
            // Reported as encrypted for every card, whatever the card data holds.
            return true;
        }

        @Override
        public boolean isELV() {
            return getCard().length() == ELV_CARD_NUMBER_LENGTH;
        }
    }
}

/*
 * Passes EMV work from the server to a Datecs audio-jack reader through one worker thread that
 * drains a blocking queue of commands. Each public request method wraps a command type, plus the
 * request strings for ProcessMessages, in an EmvCommand and queues it only while the device is
 * ready. The worker takes commands in queue order, calls the AudioReaderWrapper, and reports each
 * result to the listener handed to it when it was created. startReaderThread makes a fresh queue
 * and thread for each start. stopReaderThread queues StopReader, or interrupts the thread when
 * that cannot be queued; the thread then powers the reader off, closes the wrapper and sends
 * onStopped.
 */
package com.fenvevo.readerlib.Devices;

import com.datecs.audioreader.AudioReader;
import com.datecs.audioreader.AudioReaderException;
import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.datecs.AudioReaderWrapper;
import com.fenvevo.readerlib.model.ChipSigReaderError;
import com.fenvevo.readerlib.model.ReaderCommandType;
import com.fenvevo.readerlib.model.ReaderResponse;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Datecs reader on the audio jack that runs EMV transactions. The server sends the EMV messages;
 * this device only passes them to the reader, one command at a time on its worker thread. The
 * reader stays powered while the device is started.
 */
public class DatecsEmvChipReaderDevice extends AbstractDatecsReaderDevice {

    /**
     * How long the reader waits for a card to be inserted.
     */
    static final int WAIT_FOR_CARD_TIMEOUT_MS = 60 * 1000;

    /**
     * Only the worker thread calls the reader in this class, so reader calls run one at a time.
     */
    private final AudioReaderWrapper mAudioReaderWrapper;

    /**
     * Replaced on each successful start and cleared on stop. A thread being stopped goes on
     * running until it sees StopReader or its interrupt.
     */
    private EmvReaderThread mReaderThread;

    /**
     * The old thread keeps its own queue, so commands queued before a restart are never seen by
     * the new thread.
     */
    private LinkedBlockingQueue<EmvCommand> mMessageQueue;

    public DatecsEmvChipReaderDevice(CardReaderManager cardReaderManager, AudioReaderWrapper audioReaderWrapper) {
        super(cardReaderManager, DeviceId.ID_DATECS_EMV);
        mAudioReaderWrapper = audioReaderWrapper;
    }

    @Override
    protected boolean startReaderThread() {
        // A live thread means the reader is already running, so no second thread is started on it.
        if (mReaderThread != null && mReaderThread.isAlive()) {
            return false;
        }
        if (!mAudioPlugStateManager.isTrrsConnected()) {
            return false;
        }

        // The queue must exist before the thread, because the thread gets it through its
        // constructor.
        mMessageQueue = new LinkedBlockingQueue<>();
        mReaderThread = new EmvReaderThread(mMessageQueue, mListener);
        mReaderThread.start();
        return true;
    }

    @Override
    protected boolean stopReaderThread() {
        // Returns false when the device was never started or is already stopped.
        if (mReaderThread == null) {
            return false;
        }
        // Without a plug the stop command is not queued, so the waiting thread is interrupted.
        if (!sendReaderCommand(new EmvCommand(ReaderCommandType.StopReader, null))) {
            mReaderThread.interrupt();
        }
        // Cleared in both cases, so startReaderThread may create a new thread while the old one is
        // still finishing.
        mReaderThread = null;
        return true;
    }

    @Override
    public void disconnect() {

    }

    @Override
    public boolean isReady() {
        // Readiness needs both the plug and the started state. After unplugging, sendReaderCommand
        // refuses commands even if the thread is still alive.
        return mAudioPlugStateManager.isTrrsConnected() && mReaderState == ReaderState.STATE_STARTED;
    }

    /**
     * The responses come back through onProcessedMessage, one per request and in request order.
     */
    public boolean processMessage(List<String> readerRequests) {
        return sendReaderCommand(new EmvCommand(ReaderCommandType.ProcessMessages, readerRequests));
    }

    /**
     * The processing result comes back through onWaitingForCardResultDatecs.
     */
    public boolean waitForCard() {
        return sendReaderCommand(new EmvCommand(ReaderCommandType.WaitForCard, null));
    }

    /**
     * The key serial number comes back through onEnteredProtectedMode.
     */
    public boolean enterProtectedMode() {
        return sendReaderCommand(new EmvCommand(ReaderCommandType.EnterProtectedMode, null));
    }

    /**
     * Commands are only queued while ready; otherwise error 1 is reported and false returned.
     */
    private boolean sendReaderCommand(EmvCommand command) {
        Log.v("sendReaderCommand() called with: command = [" + command.mType + "]");
        // Error 1 is also what the worker reports for a failed power-on and for non-reader
        // exceptions.
        if (!isReady()) {
            onCardReaderError(new ChipSigReaderError(1));
            return false;
        }
        try {
            // The queue is unbounded, so put does not wait for space. An interrupt returns false
            // without reporting an error.
            mMessageQueue.put(command);
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    /**
     * mRequests is null for every command type except ProcessMessages.
     */
    private static class EmvCommand {
        private final ReaderCommandType mType;
        private final List<String> mRequests;

        EmvCommand(ReaderCommandType type, List<String> requests) {
            mType = type;
            mRequests = requests;
        }
    }

    class EmvReaderThread extends BaseReaderThread {

        private final LinkedBlockingQueue<EmvCommand> mQueue;

        EmvReaderThread(LinkedBlockingQueue<EmvCommand> queue, OnCardReaderListener listener) {
            super(listener);
            mQueue = queue;
        }

        /**
         * Powers the reader on, reports ready, then runs commands until StopReader. onStopped is
         * always sent.
         */
        @Override
        public void run() {
            // The outer device is passed to every callback as the sender.
            DatecsEmvChipReaderDevice device = DatecsEmvChipReaderDevice.this;
            if (mCardReaderListener != null) {
                mCardReaderListener.onStarted(device);
            }

            boolean poweredOn;
            try {
                // If this throws, no command is ever taken. Error 1 is sent, the wrapper is closed
                // and onStopped still follows.
                mAudioReaderWrapper.powerOn();
                poweredOn = true;
            } catch (Exception e) {
                Log.e("Could not power on the EMV reader", e);
                poweredOn = false;
            }

            if (poweredOn) {
                if (mCardReaderListener != null) {
                    mCardReaderListener.onReady(device);
                }

                boolean isRunning = true;
                while (isRunning) {
                    try {
                        EmvCommand command;
                        try {
                            // Blocks until a command arrives. An interrupt from stopReaderThread
                            // ends the loop here and moves on to powerOff.
                            command = mQueue.take();
                        } catch (InterruptedException e) {
                            break;
                        }
                        Log.d("Sending " + command.mType.name());
                        // A WaitForCard holds the thread for up to WAIT_FOR_CARD_TIMEOUT_MS (60 *
                        // 1000 = 60000 ms). A StopReader queued in the meantime waits until that
                        // call returns.
                        switch (command.mType) {
                            case EnterProtectedMode:
                                byte[] ksn = mAudioReaderWrapper.enterProtectedMode();
                                if (mCardReaderListener != null) {
                                    mCardReaderListener.onEnteredProtectedMode(device, new ReaderResponse(ksn));
                                }
                                break;

                            case ProcessMessages:
                                List<ReaderResponse> responses = mAudioReaderWrapper.processMessages(command.mRequests);
                                if (mCardReaderListener != null) {
                                    mCardReaderListener.onProcessedMessage(device, responses);
                                }
                                break;

                            case WaitForCard:
                                AudioReader.CardResetResponse reset = mAudioReaderWrapper.waitForCardAndEMVReset(WAIT_FOR_CARD_TIMEOUT_MS);
                                if (mCardReaderListener != null) {
                                    mCardReaderListener.onWaitingForCardResultDatecs(device, reset.result);
                                }
                                break;

                            case StopReader:
                                // The loop ends after this pass; commands queued behind StopReader
                                // are never run.
                                isRunning = false;
                                break;

                            default:
                                Log.w("Command not supported by the EMV reader: " + command.mType);
                                break;
                        }
                    } catch (AudioReaderException e) {
                        // A failing command is reported with the reader's status code, and the
                        // loop goes on with the next command rather than ending the thread.
                        Log.e("AudioReaderException " + e);
                        sendError(device, new ChipSigReaderError(e.getStatusCode()));
                    } catch (Exception e) {
                        Log.e("Exception " + e);
                        sendError(device, new ChipSigReaderError(1));
                    }
                }

                try {
                    // Only reached after a successful powerOn, so the reader is switched off only
                    // if it was switched on.
                    mAudioReaderWrapper.powerOff();
                } catch (Exception e) {
                    Log.e("Exception during powerOff(): ", e);
                }
            } else {
                sendError(device, new ChipSigReaderError(1));
            }

            try {
                // Runs whether or not powerOn succeeded.
                mAudioReaderWrapper.close();
            } catch (Exception e) {
                Log.e("Exception during close(): ", e);
            }

            if (mCardReaderListener != null) {
                mCardReaderListener.onStopped(device);
            }
        }
    }
}

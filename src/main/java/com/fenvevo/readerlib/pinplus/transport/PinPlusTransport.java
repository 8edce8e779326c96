package com.fenvevo.readerlib.pinplus.transport;

import android.content.Context;

import com.fenvevo.readerlib.model.ReaderParameters;

/**
 * The link to a PIN+ reader: Bluetooth Smart, USB or audio. It carries whole PIN+ frames in both
 * directions; everything above the frames is done by the reader device. This is the boundary
 * between the library and the reader hardware.
 */
public interface PinPlusTransport {

    /**
     * Happenings on the link below the frames, counted into the quality indicators.
     */
    enum LinkEvent {
        ACK_RECEIVED,
        NACK_SENT,
        NACK_RECEIVED,
        RESEND,
        ACK_TIMEOUT
    }

    /**
     * Called on the transport's own thread.
     */
    interface Listener {
        void onConnected();

        void onConnectionFailed();

        void onDisconnected();

        /**
         * One whole frame, header included.
         */
        void onFrameReceived(byte[] frame);

        void onLinkEvent(LinkEvent event);
    }

    /**
     * Makes the link for a reader; null when the parameters name no link this build can make.
     */
    interface Factory {
        PinPlusTransport create(Context context, ReaderParameters readerParameters);
    }

    /**
     * Opens the link; the listener then hears onConnected or onConnectionFailed.
     */
    void connect(Listener listener);

    /**
     * Queues one whole frame; false when the link is not open.
     */
    boolean send(byte[] frame);

    void disconnect();

    boolean isConnected();

    /**
     * Applies the link settings of the parameters, such as the audio sample rate divider. Links
     * without such settings ignore it.
     */
    void configure(ReaderParameters readerParameters);
}

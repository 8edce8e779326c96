package com.fenvevo.readerlib.pinplus.util;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;

import com.fenvevo.android.logging.Log;

/**
 * PIN+ frames and the audio wake-up pulse.
 * <p>
 * A frame is a two byte big-endian payload length, one mode byte and the payload. Mode 0x01 is a
 * plain frame, 0x02 a protected-mode frame. A plain command payload is the command group (0x01),
 * the command id and its parameters; for example the power-off command is 00 02 01 01 0E. A
 * response payload is the group, the command id it answers, a status byte (0x00 for success) and
 * the response data.
 */
public class PinPlusUtils {

    private static final int HEADER_LENGTH = 3;
    private static final byte MODE_PLAIN = 0x01;
    public static final byte MODE_PROTECTED = 0x02;
    private static final byte GROUP_DEVICE = 0x01;
    public static final byte STATUS_OK = 0x00;

    public static final byte CMD_DEVICE_INFO = 0x01;
    public static final byte CMD_ECHO = 0x02;
    public static final byte CMD_SET_COMM_PARAMS = 0x03;
    public static final byte CMD_WAIT_FOR_CARD = 0x05;
    public static final byte CMD_ENTER_PROTECTED_MODE = 0x06;
    public static final byte CMD_LEAVE_PROTECTED_MODE = 0x07;
    public static final byte CMD_PREPARE_FILE_LOAD = 0x08;
    public static final byte CMD_LOAD_FILE = 0x09;
    public static final byte CMD_DISPLAY_TEXT = 0x0B;
    public static final byte CMD_POWER_OFF = 0x0E;

    private static final int WAKE_SAMPLE_RATE = 44100;
    private static final int WAKE_TONE_HZ = 2000;
    private static final int WAKE_DURATION_MS = 100;

    private PinPlusUtils() {
    }

    /**
     * A plain command frame.
     */
    public static byte[] buildCommandFrame(byte command, byte[] parameters) {
        int parametersLength = parameters == null ? 0 : parameters.length;
        byte[] payload = new byte[2 + parametersLength];
        payload[0] = GROUP_DEVICE;
        payload[1] = command;
        if (parametersLength > 0) {
            System.arraycopy(parameters, 0, payload, 2, parametersLength);
        }
        return buildFrame(MODE_PLAIN, payload);
    }

    public static byte[] buildFrame(byte mode, byte[] payload) {
        byte[] frame = new byte[HEADER_LENGTH + payload.length];
        frame[0] = (byte) (payload.length >> 8);
        frame[1] = (byte) payload.length;
        frame[2] = mode;
        System.arraycopy(payload, 0, frame, HEADER_LENGTH, payload.length);
        return frame;
    }

    /**
     * Total length of the frame that starts with the given bytes, or -1 while the header is
     * incomplete.
     */
    public static int getFrameLength(byte[] buffer, int available) {
        if (available < HEADER_LENGTH) {
            return -1;
        }
        return HEADER_LENGTH + (((buffer[0] & 0xFF) << 8) | (buffer[1] & 0xFF));
    }

    public static byte getMode(byte[] frame) {
        return frame[2];
    }

    /**
     * The payload of a whole frame, without the header.
     */
    public static byte[] getPayload(byte[] frame) {
        byte[] payload = new byte[frame.length - HEADER_LENGTH];
        System.arraycopy(frame, HEADER_LENGTH, payload, 0, payload.length);
        return payload;
    }

    /**
     * True for a frame long enough to hold a response: group, command and status.
     */
    public static boolean isResponseFrame(byte[] frame) {
        return frame != null && frame.length >= HEADER_LENGTH + 3
                && getFrameLength(frame, frame.length) == frame.length;
    }

    public static int getResponseStatus(byte[] frame) {
        return frame[HEADER_LENGTH + 2] & 0xFF;
    }

    /**
     * The response data after the status byte.
     */
    public static byte[] getResponseData(byte[] frame) {
        int offset = HEADER_LENGTH + 3;
        byte[] data = new byte[frame.length - offset];
        System.arraycopy(frame, offset, data, 0, data.length);
        return data;
    }

    /**
     * A response frame as the reader sends it.
     */
    public static byte[] buildResponseFrame(byte command, int status, byte[] data) {
        int dataLength = data == null ? 0 : data.length;
        byte[] payload = new byte[3 + dataLength];
        payload[0] = GROUP_DEVICE;
        payload[1] = command;
        payload[2] = (byte) status;
        if (dataLength > 0) {
            System.arraycopy(data, 0, payload, 3, dataLength);
        }
        return buildFrame(MODE_PLAIN, payload);
    }

    /**
     * Plays a short tone on the audio jack, which wakes a sleeping PIN+ audio reader. Returns
     * whether the whole tone was played.
     */
    public static boolean wakePinPlusAudio() {
        int samples = WAKE_SAMPLE_RATE * WAKE_DURATION_MS / 1000;
        short[] tone = new short[samples];
        for (int i = 0; i < samples; i++) {
            tone[i] = (short) (Math.sin(2 * Math.PI * WAKE_TONE_HZ * i / WAKE_SAMPLE_RATE) * Short.MAX_VALUE);
        }

        AudioTrack track = null;
        try {
            track = new AudioTrack(AudioManager.STREAM_MUSIC, WAKE_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, samples * 2, AudioTrack.MODE_STATIC);
            int written = track.write(tone, 0, samples);
            if (written != samples) {
                Log.w("Wake-up tone was not written completely: " + written);
                return false;
            }
            track.play();
            // A static track stops when released, so the tone is waited out first.
            SystemClock.sleep(WAKE_DURATION_MS);
            return true;
        } catch (RuntimeException e) {
            Log.e("Could not play the wake-up tone", e);
            return false;
        } finally {
            if (track != null) {
                track.release();
            }
        }
    }
}

// Stand-in for the payment server: the messages it relays to an EMV card reader.
package com.fenvevo.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * The gateway drives an EMV reader by sending it messages, {"reader": {"messages": [Base64],
 * "timeouts": [ms]}}, and reading what the reader answered, {"reader": {"responses":
 * [{"is_successful", "response" or "error"}]}}. A response ends with the card's status word; 90 00
 * means done.
 */
final class EmvRelay {

    /** SELECT of the payment system environment: which payment applications the card has. */
    static final byte[] SELECT_PAYMENT_APPLICATIONS = select("2PAY.SYS.DDF01");
    /** READ RECORD 1 of the selected application, which holds the card number. */
    static final byte[] READ_RECORD = {0x00, (byte) 0xB2, 0x01, 0x0C, 0x00};

    /** The EMV tag of the card number (PAN), stored as BCD digits. */
    private static final int TAG_PAN = 0x5A;
    /** The EMV tag of a payment application's label, in ASCII. */
    private static final int TAG_APPLICATION_LABEL = 0x50;

    private EmvRelay() {
    }

    private static byte[] select(String name) {
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        byte[] apdu = new byte[5 + nameBytes.length + 1];
        apdu[1] = (byte) 0xA4;
        apdu[2] = 0x04;
        apdu[4] = (byte) nameBytes.length;
        System.arraycopy(nameBytes, 0, apdu, 5, nameBytes.length);
        return apdu;
    }

    /**
     * A message for a PIN+ reader in protected mode: a frame of payload length (2 bytes), mode 02,
     * then the payload, the frame's sequence number (2 bytes) and the message.
     */
    static byte[] protectedFrame(int sequence, byte[] message) {
        int length = 2 + message.length;
        byte[] frame = new byte[3 + length];
        frame[0] = (byte) (length >> 8);
        frame[1] = (byte) length;
        frame[2] = 0x02;
        frame[3] = (byte) (sequence >> 8);
        frame[4] = (byte) sequence;
        System.arraycopy(message, 0, frame, 5, message.length);
        return frame;
    }

    /** How long the reader may take for one message. */
    static final int MESSAGE_TIMEOUT_MS = 30000;

    static JsonObject messages(byte[]... messages) {
        JsonArray frames = new JsonArray();
        JsonArray timeouts = new JsonArray();
        for (byte[] message : messages) {
            frames.add(Base64.getEncoder().encodeToString(message));
            timeouts.add(MESSAGE_TIMEOUT_MS);
        }
        JsonObject reader = new JsonObject();
        reader.add("messages", frames);
        reader.add("timeouts", timeouts);
        return reader;
    }

    /**
     * The decoded responses, or null when one failed on the reader or the card did not end it
     * with 90 00.
     */
    static List<byte[]> successfulResponses(JsonArray responses) {
        List<byte[]> decoded = new ArrayList<>();
        for (JsonElement element : responses) {
            JsonObject response = element.getAsJsonObject();
            if (!response.has("is_successful") || !response.get("is_successful").getAsBoolean()
                    || Json.string(response, "response") == null) {
                return null;
            }
            byte[] bytes = Base64.getMimeDecoder().decode(Json.string(response, "response"));
            if (bytes.length < 2 || bytes[bytes.length - 2] != (byte) 0x90 || bytes[bytes.length - 1] != 0x00) {
                return null;
            }
            decoded.add(bytes);
        }
        return decoded;
    }

    /** The card number of the first PAN tag in the responses, or null when none carries one. */
    static String findCardNumber(List<byte[]> responses) {
        for (byte[] response : responses) {
            for (int i = 0; i + 1 < response.length - 2; i++) {
                int length = response[i + 1] & 0xFF;
                if ((response[i] & 0xFF) == TAG_PAN && length >= 6 && length <= 10 && i + 2 + length <= response.length - 2) {
                    StringBuilder pan = new StringBuilder();
                    for (int j = i + 2; j < i + 2 + length; j++) {
                        pan.append(String.format("%02X", response[j]));
                    }
                    String digits = pan.toString().replace("F", "");
                    if (digits.matches("[0-9]{12,19}")) {
                        return digits;
                    }
                }
            }
        }
        return null;
    }

    /** The labels of the payment applications the responses name, in order, each once. */
    static List<String> findApplicationLabels(List<byte[]> responses) {
        List<String> labels = new ArrayList<>();
        for (byte[] response : responses) {
            for (int i = 0; i + 1 < response.length - 2; i++) {
                int length = response[i + 1] & 0xFF;
                if ((response[i] & 0xFF) == TAG_APPLICATION_LABEL && length >= 1 && length <= 16
                        && i + 2 + length <= response.length - 2) {
                    String label = new String(response, i + 2, length, StandardCharsets.US_ASCII);
                    if (label.matches("[ -~]+") && !labels.contains(label)) {
                        labels.add(label);
                    }
                }
            }
        }
        return labels;
    }
}

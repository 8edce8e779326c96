/*
 * Drains an input stream into a byte array through a buffer of at most 4096 bytes, either to the
 * end of the stream or up to a byte limit; neither method closes the stream.
 */
package com.fenvevo.merchant.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class InputStreamUtil {

    private static final int BUFFER_SIZE = 4096;

    /**
     * Reads everything left in the stream.
     */
    public static byte[] getBytesFromInputStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        // Only -1 ends the loop, and each pass copies just the bytes that read counted.
        while ((read = inputStream.read(buffer)) != -1) {
            bytes.write(buffer, 0, read);
        }
        return bytes.toByteArray();
    }

    /**
     * Reads the next maxBytes bytes, or fewer when the stream ends before.
     */
    public static byte[] getBytesFromInputStream(InputStream inputStream, int maxBytes) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(maxBytes);
        // The buffer is capped at maxBytes, so 10 gives a 10-byte buffer; 0 skips the loop and
        // returns an empty array.
        byte[] buffer = new byte[Math.min(BUFFER_SIZE, maxBytes)];
        int remaining = maxBytes;
        int read;
        // Each read asks for no more than is still allowed: with maxBytes 5000, the reads take up
        // to 4096 bytes and then at most 904, never overshooting.
        while (remaining > 0 && (read = inputStream.read(buffer, 0, Math.min(buffer.length, remaining))) != -1) {
            bytes.write(buffer, 0, read);
            remaining -= read;
        }
        return bytes.toByteArray();
    }
}

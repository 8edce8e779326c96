package com.fenvevo.readerlib.utils;

/**
 * Hex dumps of reader bytes for logs and backend reports.
 */
public class HexUtils {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private HexUtils() {
    }

    /**
     * Upper-case hex without separators, for example {0x0A, 0xFF} gives "0AFF". Null gives "".
     */
    public static String bsToString(byte[] bytes) {
        return bsToString(bytes, false);
    }

    /**
     * With spaced set, the bytes are separated by one space: "0A FF".
     */
    public static String bsToString(byte[] bytes, boolean spaced) {
        if (bytes == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder(bytes.length * 3);
        for (int i = 0; i < bytes.length; i++) {
            if (spaced && i > 0) {
                sb.append(' ');
            }
            sb.append(HEX_DIGITS[(bytes[i] >> 4) & 0x0F]);
            sb.append(HEX_DIGITS[bytes[i] & 0x0F]);
        }
        return sb.toString();
    }
}

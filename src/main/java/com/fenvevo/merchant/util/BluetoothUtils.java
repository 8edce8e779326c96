package com.fenvevo.merchant.util;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Bluetooth Smart helpers: reading advertisements, and the devices whose Bluetooth stack
 * misbehaves.
 */
public class BluetoothUtils {

    private static final int AD_TYPE_UUID16_INCOMPLETE = 0x02;
    private static final int AD_TYPE_UUID16_COMPLETE = 0x03;
    private static final int AD_TYPE_UUID32_INCOMPLETE = 0x04;
    private static final int AD_TYPE_UUID32_COMPLETE = 0x05;
    private static final int AD_TYPE_UUID128_INCOMPLETE = 0x06;
    private static final int AD_TYPE_UUID128_COMPLETE = 0x07;

    /**
     * Short UUIDs are offsets into the Bluetooth base UUID 00000000-0000-1000-8000-00805F9B34FB.
     */
    private static final long BASE_UUID_LEAST_SIGNIFICANT_BITS = 0x800000805F9B34FBL;
    private static final long BASE_UUID_MOST_SIGNIFICANT_BITS = 0x0000000000001000L;

    /**
     * Models whose scan results come without the advertised service UUIDs, so readers can only be
     * told apart by address and signal strength.
     */
    private static final String[] BROKEN_BT_MODELS = {"Lenovo A3500"};

    /**
     * Returns the service UUIDs in a Bluetooth Smart advertisement (scan record), in the order
     * they appear. Each AD structure is a length byte, a type byte and length - 1 data bytes;
     * multi-byte values are little-endian. Parsing stops at a zero length or the end of the data.
     */
    public static List<UUID> parseUUIDs(byte[] advertisedData) {
        List<UUID> uuids = new ArrayList<>();
        if (advertisedData == null) {
            return uuids;
        }
        int offset = 0;
        while (offset < advertisedData.length - 1) {
            int length = advertisedData[offset] & 0xFF;
            if (length == 0) {
                break;
            }
            int type = advertisedData[offset + 1] & 0xFF;
            int dataStart = offset + 2;
            int dataEnd = Math.min(offset + 1 + length, advertisedData.length);
            switch (type) {
                case AD_TYPE_UUID16_INCOMPLETE:
                case AD_TYPE_UUID16_COMPLETE:
                    for (int i = dataStart; i + 2 <= dataEnd; i += 2) {
                        uuids.add(fromShortUuid(readLittleEndian(advertisedData, i, 2)));
                    }
                    break;
                case AD_TYPE_UUID32_INCOMPLETE:
                case AD_TYPE_UUID32_COMPLETE:
                    for (int i = dataStart; i + 4 <= dataEnd; i += 4) {
                        uuids.add(fromShortUuid(readLittleEndian(advertisedData, i, 4)));
                    }
                    break;
                case AD_TYPE_UUID128_INCOMPLETE:
                case AD_TYPE_UUID128_COMPLETE:
                    for (int i = dataStart; i + 16 <= dataEnd; i += 16) {
                        long leastSignificantBits = readLittleEndian(advertisedData, i, 8);
                        long mostSignificantBits = readLittleEndian(advertisedData, i + 8, 8);
                        uuids.add(new UUID(mostSignificantBits, leastSignificantBits));
                    }
                    break;
                default:
                    break;
            }
            offset += length + 1;
        }
        return uuids;
    }

    /**
     * Whether this device model reports scan results without service UUIDs.
     */
    public static boolean isBTBroken() {
        String model = Build.MODEL == null ? "" : Build.MODEL.toLowerCase(Locale.US);
        for (String brokenModel : BROKEN_BT_MODELS) {
            if (model.startsWith(brokenModel.toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /**
     * On devices with broken Bluetooth the saved reader address was picked by signal strength
     * alone, so the reader is scanned for again before every connection.
     */
    public static boolean isBTRescanRequiredForDevice() {
        return isBTBroken();
    }

    private static UUID fromShortUuid(long shortUuid) {
        return new UUID(BASE_UUID_MOST_SIGNIFICANT_BITS | (shortUuid << 32), BASE_UUID_LEAST_SIGNIFICANT_BITS);
    }

    private static long readLittleEndian(byte[] data, int offset, int length) {
        long value = 0;
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }
}

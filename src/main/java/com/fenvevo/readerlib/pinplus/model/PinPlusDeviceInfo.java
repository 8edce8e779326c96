/*
 * Converts a device info answer to and from its byte layout. parse reads the six fixed bytes, then
 * two length-prefixed ASCII strings, checking each length against the array before reading. It
 * throws PinPlusParseErrorException, carrying the bytes, on short data, a battery value above 100
 * or a string that runs past the end. toBytes writes the same layout back, and the getters derive
 * the firmware version as text or as a single number.
 */
package com.fenvevo.readerlib.pinplus.model;

import java.nio.charset.Charset;

/**
 * The data part of a PIN+ device info answer:
 * battery percent (1 byte), firmware major, minor and patch (1 byte each), base firmware version
 * (2 bytes, big endian), serial number (1 length byte, then ASCII) and device name (1 length byte,
 * then ASCII).
 */
public class PinPlusDeviceInfo {

    private static final Charset ASCII = Charset.forName("US-ASCII");
    private static final int FIXED_PART_LENGTH = 6;

    private final int mBatteryStatePercent;
    private final int mFirmwareMajor;
    private final int mFirmwareMinor;
    private final int mFirmwarePatch;
    private final int mBaseFirmwareVersion;
    private final String mSerialNumber;
    private final String mDeviceName;

    public PinPlusDeviceInfo(int batteryStatePercent, int firmwareMajor, int firmwareMinor, int firmwarePatch,
                             int baseFirmwareVersion, String serialNumber, String deviceName) {
        mBatteryStatePercent = batteryStatePercent;
        mFirmwareMajor = firmwareMajor;
        mFirmwareMinor = firmwareMinor;
        mFirmwarePatch = firmwarePatch;
        mBaseFirmwareVersion = baseFirmwareVersion;
        mSerialNumber = serialNumber;
        mDeviceName = deviceName;
    }

    /**
     * Reads the data part of a device info answer.
     */
    public static PinPlusDeviceInfo parse(byte[] data) throws PinPlusParseErrorException {
        // Eight bytes is the smallest valid answer: the six fixed bytes plus the two length bytes,
        // with both strings empty.
        if (data == null || data.length < FIXED_PART_LENGTH + 2) {
            throw new PinPlusParseErrorException("Device info too short", data);
        }

        // The mask reads each byte as unsigned 0 to 255; without it, values above 127 would come
        // out negative.
        int battery = data[0] & 0xFF;
        if (battery > 100) {
            throw new PinPlusParseErrorException("Invalid battery level " + battery, data);
        }
        int major = data[1] & 0xFF;
        int minor = data[2] & 0xFF;
        int patch = data[3] & 0xFF;
        // Big endian, for example bytes 0x01 and 0x2C give 256 + 44 = 300.
        int base = ((data[4] & 0xFF) << 8) | (data[5] & 0xFF);

        int offset = FIXED_PART_LENGTH;
        int serialLength = data[offset++] & 0xFF;
        // The extra 1 keeps room for the name length byte that follows. Example: 10 bytes with a
        // serial length of 3 gives 7 + 3 + 1 = 11, which is more than 10, so it throws.
        if (offset + serialLength + 1 > data.length) {
            throw new PinPlusParseErrorException("Serial number exceeds the device info", data);
        }
        String serial = new String(data, offset, serialLength, ASCII);
        offset += serialLength;

        int nameLength = data[offset++] & 0xFF;
        // The name must end within the array. Any bytes after it are ignored.
        if (offset + nameLength > data.length) {
            throw new PinPlusParseErrorException("Device name exceeds the device info", data);
        }
        String name = new String(data, offset, nameLength, ASCII);

        return new PinPlusDeviceInfo(battery, major, minor, patch, base, serial, name);
    }

    /**
     * The data part as the reader sends it.
     */
    public byte[] toBytes() {
        // Serial number and name must not be null. Each length byte keeps only the low 8 bits, so
        // parse(toBytes()) returns the same values only for strings of up to 255 characters.
        byte[] serial = mSerialNumber.getBytes(ASCII);
        byte[] name = mDeviceName.getBytes(ASCII);
        byte[] data = new byte[FIXED_PART_LENGTH + 2 + serial.length + name.length];
        // The battery value is written as stored; the 0 to 100 check exists only in parse.
        data[0] = (byte) mBatteryStatePercent;
        data[1] = (byte) mFirmwareMajor;
        data[2] = (byte) mFirmwareMinor;
        data[3] = (byte) mFirmwarePatch;
        // High byte first, matching parse. Only the low 16 bits are kept.
        data[4] = (byte) (mBaseFirmwareVersion >> 8);
        data[5] = (byte) mBaseFirmwareVersion;
        int offset = FIXED_PART_LENGTH;
        data[offset++] = (byte) serial.length;
        System.arraycopy(serial, 0, data, offset, serial.length);
        offset += serial.length;
        data[offset++] = (byte) name.length;
        System.arraycopy(name, 0, data, offset, name.length);
        return data;
    }

    public int getBatteryStatePercent() {
        return mBatteryStatePercent;
    }

    /**
     * For example "1.2.3".
     */
    public String getFirmwareVersionString() {
        return mFirmwareMajor + "." + mFirmwareMinor + "." + mFirmwarePatch;
    }

    /**
     * For example 10203 for 1.2.3.
     */
    public int getFirmwareVersionInt() {
        // The ordering holds only while minor and patch stay below 100. For example, 1.0.100 and
        // 1.1.0 both give 10100.
        return mFirmwareMajor * 10000 + mFirmwareMinor * 100 + mFirmwarePatch;
    }

    public int getBaseFirmwareVersion() {
        return mBaseFirmwareVersion;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    @Override
    public String toString() {
        return "PinPlusDeviceInfo{battery=" + mBatteryStatePercent + ", firmware=" + getFirmwareVersionString()
                + ", base=" + mBaseFirmwareVersion + ", serial=" + mSerialNumber + ", name=" + mDeviceName + "}";
    }
}

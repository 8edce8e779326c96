/*
 * Holds what a card reader reported about itself: reader type, connection mode, name, serial
 * number, firmware version as text and as numbers, and battery level. Every field is final and set
 * once in the constructor. The getters return the fields unchanged, and toString lists all of
 * them.
 */
package com.fenvevo.readerlib.model;

/**
 * What a reader told about itself once it was ready. The battery level is -1 when the reader
 * does not report one.
 */
public class CardReaderDeviceInfo {

    private final ReaderType mReaderType;
    private final ConnectionMode mConnectionMode;
    private final String mDeviceName;
    private final String mSerialNumber;
    private final String mFirmwareVersionString;
    /**
     * Boxed, so null can stand for a version number the reader did not give.
     */
    private final Integer mFirmwareVersionInt;
    private final Integer mBaseFirmwareVersion;
    /**
     * A primitive, unlike the firmware numbers, so it is never null and needs a sentinel value
     * instead.
     */
    private final int mBatteryLevel;

    /**
     * Stores the arguments as given, without checks; any object argument may be null.
     */
    public CardReaderDeviceInfo(ReaderType readerType, ConnectionMode connectionMode, String deviceName,
                                String serialNumber, String firmwareVersionString, Integer firmwareVersionInt,
                                Integer baseFirmwareVersion, int batteryLevel) {
        mReaderType = readerType;
        mConnectionMode = connectionMode;
        mDeviceName = deviceName;
        mSerialNumber = serialNumber;
        mFirmwareVersionString = firmwareVersionString;
        mFirmwareVersionInt = firmwareVersionInt;
        mBaseFirmwareVersion = baseFirmwareVersion;
        mBatteryLevel = batteryLevel;
    }

    public ReaderType getReaderType() {
        return mReaderType;
    }

    public ConnectionMode getConnectionMode() {
        return mConnectionMode;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    public String getFirmwareVersionString() {
        return mFirmwareVersionString;
    }

    public Integer getFirmwareVersionInt() {
        return mFirmwareVersionInt;
    }

    public Integer getBaseFirmwareVersion() {
        return mBaseFirmwareVersion;
    }

    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    @Override
    public String toString() {
        // The string fields are wrapped in single quotes, so a null one prints as 'null'.
        return "CardReaderDeviceInfo{" +
                "mReaderType=" + mReaderType +
                ", mConnectionMode=" + mConnectionMode +
                ", mDeviceName='" + mDeviceName + '\'' +
                ", mSerialNumber='" + mSerialNumber + '\'' +
                ", mFirmwareVersionString='" + mFirmwareVersionString + '\'' +
                ", mFirmwareVersionInt=" + mFirmwareVersionInt +
                ", mBaseFirmwareVersion=" + mBaseFirmwareVersion +
                ", mBatteryLevel=" + mBatteryLevel +
                '}';
    }
}

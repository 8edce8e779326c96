/*
 * Keeps, in one lazily created shared instance, the result of the last firmware update query for a
 * card reader. It stores the FirmwareInfo (null means no update), the reader's serial number, the
 * uptime when the result arrived and whether the user was told. Callers ask shouldCheckForUpdates
 * before querying, then record the answer with updateFirmwareInfo or setNoUpdateAvailable, which
 * also clear the notified flag. reset drops the instance, so the next Instance() starts from an
 * empty state that has never been queried.
 */
package com.fenvevo.merchant.Models;

import android.os.SystemClock;

import com.fenvevo.readerlib.model.CardReaderDeviceInfo;

import java.util.Calendar;
import java.util.Date;

public class FirmwareUpdateInfoModel {

    // Update check interval target values.
    public static final int MIN_QUERY_INTERVAL_MS = 6 * 60 * 60 * 1000;

    private static final int MIN_QUERY_INTERVAL_RELEASE_MS = 6 * 60 * 60 * 1000;
    private static final int MIN_QUERY_INTERVAL_DEBUG_MS = 1 * 60 * 10 * 1000;

    private static FirmwareUpdateInfoModel sInstance = null;
    private Long mReceivedAtMs;
    private FirmwareInfo mFirmwareInfo;
    private String mSerialNumber;
    private boolean mUserWasNotified;

    private FirmwareUpdateInfoModel() {
    }

    public static FirmwareUpdateInfoModel Instance() {
        if (sInstance == null) {
            sInstance = new FirmwareUpdateInfoModel();
        }
        return sInstance;
    }

    /**
     * Remove the instance.
     */
    public static void reset() {
        sInstance = null;
    }

    public void setNoUpdateAvailable(final CardReaderDeviceInfo readerDeviceInfo) {
        updateFirmwareInfo(readerDeviceInfo, null);
    }

    /**
     * The timestamp comes from SystemClock.uptimeMillis, which counts from boot and excludes deep
     * sleep. Cache age is therefore measured in awake time, and it does not survive a reboot.
     */
    public void updateFirmwareInfo(final CardReaderDeviceInfo readerDeviceInfo, final FirmwareInfo firmwareInfo) {
        setFirmwareInfo(firmwareInfo);
        setSerialNumber(readerDeviceInfo.getSerialNumber());
        setReceivedAtMs(SystemClock.uptimeMillis());
        setUserWasNotified(false);
    }

    private void setSerialNumber(final String serialNumber) {
        mSerialNumber = serialNumber;
    }

    public boolean isUpdateAvailable() {
        return mFirmwareInfo != null;
    }

    /**
     * Returns true if no result was ever stored, or if a serial was stored and it differs from
     * this reader's serial. Otherwise it returns true only after more than 6 hours of uptime.
     * Example: a result received at 1,000,000 ms gives false at 22,600,000 ms (not strictly less)
     * and true one ms later.
     */
    public boolean shouldCheckForUpdates(final CardReaderDeviceInfo readerDeviceInfo) {
        if (getReceivedAtMs() == null) { //Never queried
            return true;
        }

        if (mSerialNumber != null) { //Different serial number
            if (!readerDeviceInfo.getSerialNumber().equals(mSerialNumber)) {
                return true;
            }
        }

        //Check for time interval
        return getReceivedAtMs() + MIN_QUERY_INTERVAL_MS < SystemClock.uptimeMillis();
    }

    /**
     * Adds 7 days to now and checks whether the deadline falls before that moment. A deadline
     * three days away gives true, one ten days away gives false, and a deadline already past also
     * gives true.
     */
    public boolean isMandatoryDeadlineSoon() {
        if (mFirmwareInfo == null) {
            return false;
        }

        if (mFirmwareInfo.getMandatoryBy() == null) {
            return false;
        }

        final Calendar calendar = Calendar.getInstance();
        Date now = new Date();
        calendar.setTime(now);
        calendar.add(Calendar.DAY_OF_MONTH, 7);

        return calendar.getTime().after(mFirmwareInfo.getMandatoryBy());
    }

    public FirmwareInfo getFirmwareInfo() {
        return mFirmwareInfo;
    }

    private void setFirmwareInfo(final FirmwareInfo firmwareInfo) {
        mFirmwareInfo = firmwareInfo;
    }

    public boolean wasUserNotified() {
        return mUserWasNotified;
    }

    public void setUserWasNotified(final boolean userWasNotified) {
        mUserWasNotified = userWasNotified;
    }

    public Long getReceivedAtMs() {
        return mReceivedAtMs;
    }

    private void setReceivedAtMs(final Long receivedAtMs) {
        mReceivedAtMs = receivedAtMs;
    }

}

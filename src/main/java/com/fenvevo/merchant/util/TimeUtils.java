package com.fenvevo.merchant.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates and times as sent to the backend.
 */
public class TimeUtils {

    private static final String DATE_AND_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * The given time in UTC, e.g. "2024-03-01T12:30:00Z".
     */
    public static String getGMTDateAndTime(long timeMillis) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_AND_TIME_FORMAT + "'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(timeMillis));
    }

    /**
     * The device's current offset from GMT, e.g. "GMT+01:00" or "GMT-03:30".
     */
    public static String getGMT() {
        int offsetMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        char sign = offsetMinutes < 0 ? '-' : '+';
        offsetMinutes = Math.abs(offsetMinutes);
        return String.format(Locale.US, "GMT%c%02d:%02d", sign, offsetMinutes / 60, offsetMinutes % 60);
    }

    /**
     * The current local date and time of the device, e.g. "2024-03-01T13:30:00".
     */
    public static String getCurrentDateAndTime() {
        return new SimpleDateFormat(DATE_AND_TIME_FORMAT, Locale.US).format(new Date());
    }
}

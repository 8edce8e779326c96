package com.fenvevo.merchant.events;

import com.fenvevo.merchant.Models.LogType;

import java.util.Map;

/**
 * A log entry for the backend log service: its level, a tag, key-value data and, optionally, a
 * metric.
 */
public class PythiaLogEvent {

    private final LogType mLogType;
    private final String mTag;
    private final Map<String, String> mData;
    private final Object mMetric;

    public PythiaLogEvent(LogType logType, String tag, Map<String, String> data) {
        this(logType, tag, data, null);
    }

    public PythiaLogEvent(LogType logType, String tag, Map<String, String> data, Object metric) {
        mLogType = logType;
        mTag = tag;
        mData = data;
        mMetric = metric;
    }
}

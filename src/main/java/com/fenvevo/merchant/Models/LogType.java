package com.fenvevo.merchant.Models;

/**
 * Severity of a log sent to the logging backend.
 */
public enum LogType {
    DEBUG,
    INFO,
    WARN
}

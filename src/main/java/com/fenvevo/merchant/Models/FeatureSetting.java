package com.fenvevo.merchant.Models;

/**
 * State of a merchant feature in the settings. It travels as its lower-case name, e.g. "on".
 */
public enum FeatureSetting {
    ON,
    OFF,
    UNAVAILABLE
}

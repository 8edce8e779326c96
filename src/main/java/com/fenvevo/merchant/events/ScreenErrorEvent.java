package com.fenvevo.merchant.events;

/**
 * A checkout screen could not be shown; the failure screen replaces it.
 */
public class ScreenErrorEvent {
}

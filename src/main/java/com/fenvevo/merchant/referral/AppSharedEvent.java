package com.fenvevo.merchant.referral;

/**
 * The user picked an app in the share chooser; the shared content has gone to it.
 */
public class AppSharedEvent {
}

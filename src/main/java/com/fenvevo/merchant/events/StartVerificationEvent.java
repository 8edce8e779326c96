package com.fenvevo.merchant.events;

/**
 * The server proposes that the merchant verifies the account; sticky, so the screen that starts the verification gets it when it opens.
 */
public class StartVerificationEvent {
}

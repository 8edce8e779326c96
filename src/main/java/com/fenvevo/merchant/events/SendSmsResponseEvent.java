package com.fenvevo.merchant.events;

/**
 * The payment link SMS was sent after its screen had gone.
 */
public class SendSmsResponseEvent {
}

package com.fenvevo.merchant.Models;

/**
 * The referral campaign offered to the merchant, read from the "referral" object of the user
 * details. Its presence is all the details say about it.
 */
public class Campaign {
}

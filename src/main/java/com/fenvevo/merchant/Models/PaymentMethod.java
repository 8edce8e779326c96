/*
 * Names the three payment options and maps payment button codes to them; create returns null for a
 * null or unknown code, and toString returns the stored label, which matches the constant's name.
 */
package com.fenvevo.merchant.Models;

public enum PaymentMethod {
    CASH("CASH"),
    MOBILE("MOBILE"),
    CARD("CARD");

    private String mPaymentMethod;

    PaymentMethod(final String payment) {
        mPaymentMethod = payment;
    }

    public static PaymentMethod create(String code) {
        if (code == null) return null;

        switch(code) {
            case "cash_payment_button":
                return CASH;
            case "mobile_payment_button":
                return MOBILE;
            case "card_payment_button":
                return CARD;
            default:
                return null;
        }
    }

    @Override
    public final String toString() {
        return mPaymentMethod;
    }
}

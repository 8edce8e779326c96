package com.fenvevo.merchant.util;

import com.fenvevo.merchant.serverdriven.model.Directive;

public class DirectiveUtil {

    /**
     * Ref of the server screen that takes mobile payments (payment link by SMS, QR code or share).
     */
    private static final String MOBILE_PAYMENT_SCREEN_REF = "sms_entry_screen";

    /**
     * Whether the directive opens the mobile payment screen. A null directive does not.
     */
    public static boolean isMobilePaymentDirective(Directive directive) {
        return directive != null
                && directive.getAction() == Directive.Action.OPEN_SCREEN
                && MOBILE_PAYMENT_SCREEN_REF.equals(directive.getScreenRef());
    }
}

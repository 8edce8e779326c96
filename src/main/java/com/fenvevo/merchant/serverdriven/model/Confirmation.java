package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;

/**
 * A question put to the user before a directive runs, e.g. {"show": true, "notification":
 * {"title": "...", "message": "..."}, "ok_text": "Continue", "cancel_text": "Cancel"}.
 */
public class Confirmation implements Serializable {

    private boolean mShow;
    private Notification mNotification;
    private String mOkText;
    private String mCancelText;

    /**
     * False when the directive runs without asking.
     */
    public boolean isShow() {
        return mShow;
    }

    public Notification getNotification() {
        return mNotification;
    }

    public String getOkText() {
        return mOkText;
    }

    public String getCancelText() {
        return mCancelText;
    }
}

/*
 * Holds a title and message pair with setters and a debug string; EMPTY is a shared instance with
 * both strings empty.
 */
package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;

public class Notification implements Serializable {

    /**
     * One shared mutable instance, so a setter call on it is seen by every holder of EMPTY.
     */
    public static final Notification EMPTY = new Notification("", "");

    private String mMessage;

    private String mTitle;

    public Notification() {
    }

    /**
     * Takes title before message, while toString prints message first.
     */
    public Notification(String title, String message) {
        mTitle = title;
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String mMessage) {
        this.mMessage = mMessage;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("Notification{");
        sb.append("message='").append(mMessage).append('\'');
        sb.append(", title='").append(mTitle).append('\'');
        sb.append('}');
        return sb.toString();
    }
}

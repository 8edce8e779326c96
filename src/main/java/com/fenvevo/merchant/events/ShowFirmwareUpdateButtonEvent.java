/*
 * Tells subscribers whether the firmware update button should be shown or hidden.
 */
package com.fenvevo.merchant.events;

public class ShowFirmwareUpdateButtonEvent {
    private final boolean mShowButton;

    public ShowFirmwareUpdateButtonEvent(boolean show) {
        mShowButton = show;
    }

    public boolean isShowButton() {
        return mShowButton;
    }
}

package com.fenvevo.merchant.events;

/**
 *
 * Event used when there's an error trying to open the usb device
 */

public class AirUsbConnectionFailedEvent {
    /**
     * Subscribers branch on this reason, which is fixed when the USB device fails to open.
     */
    public enum Reason {
        PERMISSION_DENIED,
        NO_USB_DEVICE,
        NO_AIR_USB_DEVICE
    }

    private final Reason mReason;

    public AirUsbConnectionFailedEvent(Reason reason) {
        this.mReason = reason;
    }

    public Reason getReason() {
        return mReason;
    }
}

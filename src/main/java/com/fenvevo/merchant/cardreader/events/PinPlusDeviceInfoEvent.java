package com.fenvevo.merchant.cardreader.events;

/**
 * The PIN+ reader answered its device info request; the info is on the device.
 */
public class PinPlusDeviceInfoEvent extends CardReaderEvent {

    @Override
    public String toString() {
        return "PinPlusDeviceInfoEvent{}";
    }
}

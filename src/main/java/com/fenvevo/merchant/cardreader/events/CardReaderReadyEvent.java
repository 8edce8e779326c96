/*
 * Carries the card reader device handed to the constructor, and that device may be null.
 */
package com.fenvevo.merchant.cardreader.events;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.Devices.CardReaderDevice;

public class CardReaderReadyEvent extends CardReaderEvent {

    protected final CardReaderDevice mDevice;

    public CardReaderReadyEvent(CardReaderDevice device) {
        this.mDevice = device;
    }

    public CardReaderDevice getDevice() {
        if (mDevice != null) {
            new StringBuilder("Device ready: \n").append(mDevice.getDeviceInfo());
        } else {
            // A null device is logged as an error but still returned, so callers must check for
            // null themselves.
            Log.e("No device connected");
        }
        return this.mDevice;
    }

}

package com.fenvevo.merchant.cardreader;

import com.fenvevo.readerlib.Devices.CardReaderDevice;

/**
 * A reader operation was asked of a device type that does not support it.
 */
public class UnsupportedReaderOperationException extends Exception {

    public UnsupportedReaderOperationException(CardReaderDevice device, Class<? extends CardReaderDevice> supportedType) {
        super("Operation supported by " + supportedType.getSimpleName() + " only, not by "
                + (device == null ? "no device" : device.getClass().getSimpleName()));
    }
}

/*
 * Sets up a Bluetooth Smart link to a PIN+ Air reader by handing the device address and the
 * accepted service UUIDs to the superclass.
 */
package com.fenvevo.readerlib.pinplus.transport;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Bluetooth Smart link to a PIN+ Air reader.
 */
public class BtSmartAirTransport extends BtSmartTransport {

    public static final UUID AIR_PIN_SERVICE_UUID = UUID.fromString("cafc8b0f-a1c8-4b97-bba8-352a2ac60d90");
    public static final UUID AIR_V3_SERVICE_UUID = UUID.fromString("6f50d101-218f-4d34-a3cf-ccd207c2a8d7");
    /** The 3G reader. */
    public static final UUID BP_55_PIN_SERVICE_UUID = UUID.fromString("66c1cdfa-3ace-4cad-9b39-203310ae6eec");

    /**
     * An unmodifiable list in the order shown, so callers cannot add or remove service UUIDs.
     */
    public static final List<UUID> PINPLUS_AIR_SERVICE_UUIDS = Collections.unmodifiableList(Arrays.asList(
            AIR_PIN_SERVICE_UUID, AIR_V3_SERVICE_UUID, BP_55_PIN_SERVICE_UUID));

    public BtSmartAirTransport(Context context, String address) {
        super(context, address, PINPLUS_AIR_SERVICE_UUIDS);
    }
}

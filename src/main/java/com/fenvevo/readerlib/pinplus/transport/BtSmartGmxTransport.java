package com.fenvevo.readerlib.pinplus.transport;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Bluetooth Smart link to a PIN+ GMX reader. The reader variant found by the scan decides which
 * service the link looks for.
 */
public class BtSmartGmxTransport extends BtSmartTransport {

    public static final UUID GMX_WUBLE_SERVICE_UUID = UUID.fromString("24c47925-34f9-4b86-bef2-e9b9dbd43c00");
    public static final UUID GMX_PINCSR_SERVICE_UUID = UUID.fromString("ecdd4150-dc05-4893-9817-3234722cc634");
    public static final UUID GMX_PINCSR_WAKE_FIX_SERVICE_UUID = UUID.fromString("4d3de340-8c94-40b8-ba5b-8325d1779707");
    public static final UUID GMX_PIN_LITE_SERVICE_UUID = UUID.fromString("e16af3e8-42d3-4839-bc01-90022143bce1");
    public static final UUID GMX_PIN_LITE_V2_SERVICE_UUID = UUID.fromString("e81c2c6d-5847-4512-b7ba-85c537679330");

    public static final List<UUID> PINPLUS_GMX_SERVICE_UUIDS = Collections.unmodifiableList(Arrays.asList(
            GMX_WUBLE_SERVICE_UUID, GMX_PINCSR_SERVICE_UUID, GMX_PINCSR_WAKE_FIX_SERVICE_UUID,
            GMX_PIN_LITE_SERVICE_UUID, GMX_PIN_LITE_V2_SERVICE_UUID));

    public BtSmartGmxTransport(Context context, String address, boolean isWuble, boolean isPinCSR, boolean isPinLite) {
        super(context, address, serviceUuidsFor(isWuble, isPinCSR, isPinLite));
    }

    /**
     * A Lite reader is also a CSR reader, so Lite is tested first. Without any flag every GMX
     * service is accepted.
     */
    static List<UUID> serviceUuidsFor(boolean isWuble, boolean isPinCSR, boolean isPinLite) {
        if (isPinLite) {
            return Arrays.asList(GMX_PIN_LITE_SERVICE_UUID, GMX_PIN_LITE_V2_SERVICE_UUID);
        }
        if (isPinCSR) {
            return Arrays.asList(GMX_PINCSR_SERVICE_UUID, GMX_PINCSR_WAKE_FIX_SERVICE_UUID);
        }
        if (isWuble) {
            return Collections.singletonList(GMX_WUBLE_SERVICE_UUID);
        }
        return PINPLUS_GMX_SERVICE_UUIDS;
    }
}

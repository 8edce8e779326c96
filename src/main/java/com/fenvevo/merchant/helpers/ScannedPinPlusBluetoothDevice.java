/*
 * Holds the name, address, advertised service UUID and signal strength of a reader found during a
 * Bluetooth scan. It classifies the reader family by comparing the UUID with constants from the
 * transport classes. Equality and hashing use only the address, so re-scans of the same device
 * merge in hash-based collections. Ordering uses only RSSI.
 */
package com.fenvevo.merchant.helpers;

import com.fenvevo.merchant.util.Utils;
import com.fenvevo.readerlib.pinplus.transport.BtSmartAirTransport;
import com.fenvevo.readerlib.pinplus.transport.BtSmartGmxTransport;

import java.io.Serializable;
import java.util.UUID;

public class ScannedPinPlusBluetoothDevice implements Serializable, Comparable<ScannedPinPlusBluetoothDevice> {

    private final String mName;
    private final UUID mServiceUUID;
    private final String mAddress;
    private final int mRssi;

    public ScannedPinPlusBluetoothDevice(String name, String address, UUID serviceUUID, int rssi) {
        super();
        this.mName = name;
        this.mAddress = address;
        this.mServiceUUID = serviceUUID;
        this.mRssi = rssi;
    }

    /**
     * With no service UUID, every isX check returns false, because constant.equals(null) is false.
     */
    public ScannedPinPlusBluetoothDevice(String name, String address, int rssi) {
        this(name, address, null, rssi);
    }

    public String getName() {
        return mName;
    }

    public String getAddress() {
        return mAddress;
    }

    public UUID getServiceUUID() {
        return mServiceUUID;
    }

    public int getRssi() {
        return mRssi;
    }

    public boolean isPinPlusWuble() {
        return BtSmartGmxTransport.GMX_WUBLE_SERVICE_UUID.equals(getServiceUUID());
    }

    /**
     * This also matches the two lite UUIDs, so a device for which isPinPlusLite is true also
     * reports true here.
     */
    public boolean isPinPlusCSR() {
        return BtSmartGmxTransport.GMX_PINCSR_SERVICE_UUID.equals(getServiceUUID())
            || BtSmartGmxTransport.GMX_PINCSR_WAKE_FIX_SERVICE_UUID.equals(getServiceUUID())
            || BtSmartGmxTransport.GMX_PIN_LITE_SERVICE_UUID.equals(getServiceUUID())
            || BtSmartGmxTransport.GMX_PIN_LITE_V2_SERVICE_UUID.equals(getServiceUUID());
    }

    public boolean isPinPlusLite() {
        return BtSmartGmxTransport.GMX_PIN_LITE_SERVICE_UUID.equals(getServiceUUID())
        || BtSmartGmxTransport.GMX_PIN_LITE_V2_SERVICE_UUID.equals(getServiceUUID());
    }

    public boolean isAirPin() {
        return BtSmartAirTransport.AIR_PIN_SERVICE_UUID.equals(getServiceUUID())
                || BtSmartAirTransport.AIR_V3_SERVICE_UUID.equals(getServiceUUID());
    }

    public boolean isThreeG() {
        return BtSmartAirTransport.BP_55_PIN_SERVICE_UUID.equals(getServiceUUID());
    }

    /**
     * Name, UUID and RSSI are ignored, so one device seen twice with different signal strengths
     * counts as equal.
     */
    public boolean equals(Object o) {
        return this.mAddress.equals(((ScannedPinPlusBluetoothDevice) o).getAddress());
    }

    public int hashCode() {
        return this.mAddress.hashCode();
    }

    @Override
    public int compareTo(ScannedPinPlusBluetoothDevice another) {
        // The other device's RSSI is passed first, which reverses the argument order compared with
        // comparing this device to the other.
        return Utils.compare(another.mRssi, mRssi);
    }

    public String toString() {
        return "ScannedPinPlusBTDevice{" +
                "mAddress='" + mAddress + '\'' +
                ", mRssi=" + mRssi +
                ", mServiceUUID=" + mServiceUUID +
                '}';
    }
}

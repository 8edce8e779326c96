/*
 * Holds the address and RSSI of a Bluetooth device that was found but not recognised. Equality and
 * hashing use only the address, so repeated sightings collapse into one entry. Sorting uses only
 * RSSI.
 */
package com.fenvevo.merchant.helpers;

import com.fenvevo.merchant.util.Utils;

import java.io.Serializable;

public class ScannedUnkownBTDevice implements Serializable, Comparable<ScannedUnkownBTDevice> {

    private final String mAddress;
    private final int mRssi;

    public ScannedUnkownBTDevice(String address, int rssi) {
        super();
        mAddress = address;
        mRssi = rssi;
    }

    public String getAddress() { return mAddress; }

    public int getRssi() { return mRssi; }

    public boolean equals(Object o) {
        return mAddress.equals(((ScannedUnkownBTDevice) o).getAddress());
    }

    public int hashCode() {
        return mAddress.hashCode();
    }

    @Override
    public int compareTo(ScannedUnkownBTDevice another) {
        // The arguments are swapped, with the other device first, which reverses the order
        // compared with this-then-other; equal RSSI values compare as equal whatever the
        // addresses.
        return Utils.compare(another.mRssi, mRssi);
    }

    @Override
    public String toString() {
        return "ScannedUnkownBTDevice{" +
                "mAddress='" + mAddress + '\'' +
                ", mRssi=" + mRssi +
                '}';
    }
}

/*
 * Wraps the default Bluetooth adapter and the package manager for feature checks, turning the
 * radio on and off, discovery and bonding. Most adapter calls fetch
 * BluetoothAdapter.getDefaultAdapter and fall back to false, an empty set or no action when no
 * adapter exists; createBond by address throws instead. Address lookups search only bonded
 * devices, so removeBond and isBondedDevice by address see only devices that are already paired.
 */
package com.fenvevo.merchant.helpers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;

import com.fenvevo.android.logging.Log;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Set;

import javax.inject.Inject;

public class BluetoothHelper {

    /**
     * SUCCESSFUL means only that createBond returned true, that is, bonding began. The finished
     * bond is not awaited here.
     */
    public enum CreateBondResult {
        SUCCESSFUL,
        ERROR
    }

    private final Context mContext;

    @Inject
    public BluetoothHelper(Context context) {
        mContext = context;
    }

    public boolean isBTCapable() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
    }

    public boolean isBTLECapable() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Returns false when the feature is missing or no adapter exists, so callers cannot tell these
     * cases apart from a radio that is switched off.
     */
    public boolean isBluetoothEnabled() {
        if (!isBTCapable()) {
            return false;
        }

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Log.w("Device supports Bluetooth, but no adapter is available. Handling like Bluetooth is not available.");
            return false;
        }

        return bluetoothAdapter.isEnabled();
    }

    /**
     * Returns the adapter's answer to the request. The radio turns on later, and
     * BluetoothStateChangeHelper waits for that through state broadcasts.
     */
    public boolean enableBluetooth() {
        if (!isBTCapable()) {
            return false;
        }

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Log.w("Device supports Bluetooth, but no adapter is available. Enabling Bluetooth impossible.");
            return false;
        }

        return bluetoothAdapter.enable();
    }

    public boolean disableBluetooth() {
        if (!isBTCapable()) {
            return false;
        }

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Log.w("Device supports Bluetooth, but no adapter is available. Disabling Bluetooth impossible.");
            return false;
        }

        return bluetoothAdapter.disable();
    }

    /**
     * Unlike the enable and disable methods, the discovery calls skip the feature check and test
     * only for an adapter.
     */
    public boolean startDiscovery() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Log.w("Device supports Bluetooth, but no adapter is available. Starting discovery failed.");
            return false;
        }

        return bluetoothAdapter.startDiscovery();
    }

    public boolean isDiscovering() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Log.w("Device supports Bluetooth, but no adapter is available. Assuming discovery is not running.");
            return false;
        }

        return bluetoothAdapter.isDiscovering();
    }

    public boolean cancelDiscovery() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Log.w("Device supports Bluetooth, but no adapter is available. Stopping discovery failed.");
            return false;
        }

        return bluetoothAdapter.cancelDiscovery();
    }

    public CreateBondResult createBond(String address) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            // This is the only adapter-less case that throws instead of returning a value.
            throw new IllegalStateException("createBond was called but no BluetoothAdapter was found");
        }

        // getRemoteDevice rejects a malformed address with IllegalArgumentException, which
        // propagates to the caller.
        return createBond(bluetoothAdapter.getRemoteDevice(address));
    }

    public CreateBondResult createBond(BluetoothDevice bluetoothDevice) {
        if (bluetoothDevice == null) {
            return CreateBondResult.ERROR;
        }

        if (bluetoothDevice.createBond()) {
            return CreateBondResult.SUCCESSFUL;
        } else {
            return CreateBondResult.ERROR;
        }
    }

    public void removeBond(String address) {
        // The address is looked up among bonded devices only, so an unknown or unbonded address
        // ends as a no-op.
        removeBond(getBluetoothDeviceByAddress(address));
    }

    public void removeBond(BluetoothDevice bluetoothDevice) {
        if (bluetoothDevice == null) {
            return;
        }

        try {
            new StringBuilder().append("Removing bond for device ").append(bluetoothDevice.getName());
            // BluetoothDevice has no public removeBond, so the method is found by name. Any
            // reflective failure is logged and swallowed.
            Method method = BluetoothDevice.class.getMethod("removeBond");
            method.invoke(bluetoothDevice);
        } catch (Exception e) {
            Log.e(e.toString());
        }
    }

    /**
     * @param address - device address
     * @return the BluetoothDevice object for the specific address or null if device with specific address is not bonded
     */
    public BluetoothDevice getBluetoothDeviceByAddress(String address) {
        if (address == null) {
            return null;
        }

        // A linear scan using exact, case-sensitive string comparison, so a lowercase form of a
        // stored uppercase address returns null.
        for (BluetoothDevice device : getBondedDevices()) {
            if (device.getAddress().equals(address)) {
                return device;
            }
        }

        return null;
    }

    /**
     * @param address - device address
     * @return true if device with specific address is bonded, false otherwise
     */
    public boolean isBondedDevice(String address) {
        return getBluetoothDeviceByAddress(address) != null;
    }

    public Set<BluetoothDevice> getBondedDevices() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            return Collections.<BluetoothDevice>emptySet();
        }

        return bluetoothAdapter.getBondedDevices();
    }

    /**
     * Confirms a pending pairing request. A SecurityException is printed and swallowed, so the
     * caller gets no result either way.
     */
    public void setPairingConfirmation(BluetoothDevice bluetoothDevice) {
        if (bluetoothDevice == null) {
            return;
        }

        try {
            bluetoothDevice.setPairingConfirmation(true);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

}

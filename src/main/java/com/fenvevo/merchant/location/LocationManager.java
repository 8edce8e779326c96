package com.fenvevo.merchant.location;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.location.LocationManagerCompat;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.util.PermissionUtils;

import javax.inject.Inject;

/**
 * Keeps the device position that is sent with every request, using Android's location service.
 * Screens start scanning while they are in the foreground and end it when they leave; the latest
 * fix stays available in between.
 */
public class LocationManager {

    /**
     * How often, and after how many metres, a provider reports a new fix while scanning.
     */
    private static final long MIN_UPDATE_INTERVAL_MS = 30 * 1000;
    private static final float MIN_UPDATE_DISTANCE_M = 10;

    /**
     * Providers asked for updates, coarse first.
     */
    private static final String[] SCAN_PROVIDERS = {
            android.location.LocationManager.NETWORK_PROVIDER,
            android.location.LocationManager.GPS_PROVIDER
    };

    /**
     * Tells whether location services are switched on.
     */
    public interface LocationStatusListener {
        /**
         * @param enabled                     location services are on
         * @param needsExternalSettingsChange they are off, and only the user can switch them on,
         *                                    in the system settings
         */
        void onStatus(boolean enabled, boolean needsExternalSettingsChange);
    }

    private final Context mContext;
    private final android.location.LocationManager mSystemLocationManager;
    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            updateLatestLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private Location mLatestLocation;
    private boolean mScanning;

    @Inject
    public LocationManager(Context context) {
        mContext = context;
        mSystemLocationManager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Reports, right away, whether location services are on. When they are off the listener is
     * told that the user must switch them on in the settings; Android offers no way to do that
     * from the app, so the caller shows its dialog (see LocationHelper).
     *
     * @param activity the screen asking
     */
    public void areLocationServicesEnabled(LocationStatusListener listener, Activity activity) {
        boolean enabled = isLocationEnabled();
        listener.onStatus(enabled, !enabled);
    }

    /**
     * Starts listening to the enabled providers and takes their last known fix as the first one.
     * Without location permission nothing is scanned. Starting twice scans once.
     */
    public void startLocationScanning() {
        if (mScanning) {
            return;
        }
        if (!PermissionUtils.hasLocationPermissions(mContext)) {
            Log.w("No location permission, location is not scanned");
            return;
        }
        for (String provider : SCAN_PROVIDERS) {
            if (mSystemLocationManager.isProviderEnabled(provider)) {
                updateLatestLocation(mSystemLocationManager.getLastKnownLocation(provider));
                mSystemLocationManager.requestLocationUpdates(provider, MIN_UPDATE_INTERVAL_MS,
                        MIN_UPDATE_DISTANCE_M, mLocationListener, Looper.getMainLooper());
            }
        }
        mScanning = true;
    }

    /**
     * Stops listening; the latest fix is kept.
     */
    public void endLocationScanning() {
        if (!mScanning) {
            return;
        }
        mSystemLocationManager.removeUpdates(mLocationListener);
        mScanning = false;
    }

    /**
     * The most recent fix of any provider, or null when there is none yet.
     */
    public Location getLatestLocation() {
        return mLatestLocation;
    }

    private boolean isLocationEnabled() {
        return mSystemLocationManager != null && LocationManagerCompat.isLocationEnabled(mSystemLocationManager);
    }

    /**
     * A fix replaces the latest one only when it is newer.
     */
    private void updateLatestLocation(Location location) {
        if (location != null && (mLatestLocation == null || location.getTime() > mLatestLocation.getTime())) {
            mLatestLocation = location;
        }
    }
}

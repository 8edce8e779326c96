package com.fenvevo.merchant.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.R;

/**
 * The dialogs shown when a payment needs the device location and location services are off.
 */
public class LocationHelper {

    private static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    /**
     * Tells the user to switch location on, with a button to the system location settings.
     */
    public static void showLocationDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.sumup_geolocation_unavailable_title)
                .setMessage(R.string.sumup_geolocation_unavailable_message)
                .setPositiveButton(R.string.sumup_app_permission_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openLocationSettings(activity);
                    }
                })
                .setNegativeButton(R.string.sumup_btn_cancel, null)
                .show();
    }

    /**
     * For payments started by another app: the user retries once location is on, or cancels,
     * which reports the failure back to that app. The dialog can only be left through one of the
     * two buttons.
     */
    public static void showLocationDialogForAffiliate(Activity activity, final Runnable onFailed, final Runnable onRetry) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.sumup_geolocation_unavailable_title)
                .setMessage(R.string.sumup_geolocation_unavailable_message)
                .setCancelable(false)
                .setPositiveButton(R.string.sumup_btn_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onRetry.run();
                    }
                })
                .setNegativeButton(R.string.sumup_btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onFailed.run();
                    }
                })
                .show();
    }

    /**
     * Whether Google's location services (part of Google Play services) are installed and enabled
     * on this device.
     */
    public static boolean hasGoogleLocationServicesAPI() {
        try {
            return CoreState.Instance().getContext().getPackageManager()
                    .getApplicationInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static void openLocationSettings(Activity activity) {
        try {
            activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } catch (ActivityNotFoundException e) {
            Log.e("Could not open the location settings.", e);
        }
    }
}

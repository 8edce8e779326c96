/*
 * Checks and requests runtime permissions for camera, location and microphone. When the
 * FEATURE_SUMUP_2_0 flag is on, a request first shows an explanation dialog through
 * PermissionDialogHelper. The dialog's listener then either makes the system request or, if the
 * permission can no longer be asked for, opens the app's settings page. With the flag off, the
 * system request is made directly. Whether asking is still possible comes from the platform
 * rationale check or from a per-permission flag in CoreState's user preferences, which
 * setCanAskPermission writes. Results come back through the caller's activity or fragment callback
 * under the given request code.
 */
package com.fenvevo.merchant.util;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.helpers.PermissionDialogHelper;
import com.fenvevo.merchant.ui.Interfaces.PermissionExplanationDialogListener;

public class PermissionUtils {

    /**
     * Feature flag key, read through FeatureUtils on every request, so a change takes effect at
     * the next call.
     */
    private static final String FEATURE_SUMUP_2_0 = "sumup_feature_sumup_2_0";

    public static boolean hasCameraPermission(@NonNull final Context applicationContext) {
        // Any result other than PERMISSION_GRANTED counts as missing.
        return ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Fragment variant: results go to the fragment's onRequestPermissionsResult instead of the
     * activity's.
     */
    public static void requestCameraPermission(@NonNull final Fragment fragment, int requestCode) {
        if (FeatureUtils.isFeatureEnabled(FEATURE_SUMUP_2_0)) {
            requestPermission(fragment, requestCode, Manifest.permission.CAMERA, R.drawable.vector_permission_camera_explanation, R.string.sumup_verification_camera_permission_request_title, R.string.sumup_camera_permission_request_text);
        } else {
            fragment.requestPermissions(new String[]{Manifest.permission.CAMERA}, requestCode);
        }
    }

    public static void requestCameraPermission(@NonNull final Activity activity, int requestCode) {
        if (FeatureUtils.isFeatureEnabled(FEATURE_SUMUP_2_0)) {
            requestPermission(activity, requestCode, Manifest.permission.CAMERA, R.drawable.vector_permission_camera_explanation, R.string.sumup_verification_camera_permission_request_title, R.string.sumup_camera_permission_request_text);
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, requestCode);
        }
    }

    /**
     * True only when both coarse and fine location are granted. Coarse is checked first and
     * short-circuits.
     */
    public static boolean hasLocationPermissions(@NonNull final Context applicationContext) {
        final int hasCoarseLoc = ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (hasCoarseLoc != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        final int hasFineLocation = ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_FINE_LOCATION);
        return hasFineLocation == PackageManager.PERMISSION_GRANTED;

    }

    /**
     * Asks for one location permission per call: coarse first if it is missing, otherwise fine. A
     * caller that needs both must call again after the coarse result. If both are already granted
     * it throws IllegalStateException, so check hasLocationPermissions first.
     */
    public static void requestLocationPermissions(@NonNull final Activity activity, int requestCode) {
        final int hasCoarseLoc = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (hasCoarseLoc != PackageManager.PERMISSION_GRANTED) {
            if (FeatureUtils.isFeatureEnabled(FEATURE_SUMUP_2_0)) {
                requestPermission(activity, requestCode, Manifest.permission.ACCESS_COARSE_LOCATION, R.drawable.vector_permission_location_explanation, R.string.sumup_location_permission_request_title, R.string.sumup_location_permission_request_text);
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, requestCode);
            }
            return;
        }
        // only get FINE permission if COARSE is not denied
        final int hasFineLocation = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        if (hasFineLocation != PackageManager.PERMISSION_GRANTED) {
            if (FeatureUtils.isFeatureEnabled(FEATURE_SUMUP_2_0)) {
                requestPermission(activity, requestCode, Manifest.permission.ACCESS_FINE_LOCATION, R.drawable.vector_permission_location_explanation, R.string.sumup_location_permission_request_title, R.string.sumup_location_permission_request_text);
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
            }
        } else {
            throw new IllegalStateException("Permission already granted, should not have been requested");
        }
    }

    public static boolean hasMicrophonePermission(@NonNull final Context applicationContext) {
        return ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Same flag-based choice as the camera request, for RECORD_AUDIO.
     */
    public static void requestMicrophonePermission(@NonNull final Activity activity, int requestCode) {
        if (FeatureUtils.isFeatureEnabled(FEATURE_SUMUP_2_0)) {
            requestPermission(activity, requestCode, Manifest.permission.RECORD_AUDIO, R.drawable.vector_permission_microphone_explanation, R.string.sumup_verification_microphone_permission_request_title, R.string.sumup_microphone_permission_request_text);
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, requestCode);
        }
    }

    public static void requestMicrophonePermission(@NonNull final Fragment fragment, int requestCode) {
        if (FeatureUtils.isFeatureEnabled(FEATURE_SUMUP_2_0)) {
            requestPermission(fragment, requestCode, Manifest.permission.RECORD_AUDIO, R.drawable.vector_permission_microphone_explanation, R.string.sumup_verification_microphone_permission_request_title, R.string.sumup_microphone_permission_request_text);
        } else {
            fragment.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, requestCode);
        }
    }

    /**
     * Only shows the explanation dialog. Nothing is asked of the system until the dialog's
     * listener runs.
     */
    private static void requestPermission(final @NonNull Activity activity,
                                          final int requestCode,
                                          final @NonNull String permissionType,
                                          final int explanationImageResource,
                                          final int explanationTitleResource,
                                          final int explanationMessageResource) {

        final PermissionExplanationDialogListener permissionExplanationDialogListener = () -> {
            // A true rationale means the user denied earlier without choosing not to be asked
            // again. Otherwise the stored preference decides, for example on a first request,
            // where the rationale is still false.
            if (canShowExplanation(activity, permissionType) || getCanAskPermission(permissionType)) {
                // The permission can still be asked for, so make the actual permission request
                String[] permissions = {permissionType};
                // From Android O on, both location permissions are requested together
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && (permissionType.equals(Manifest.permission.ACCESS_FINE_LOCATION) || permissionType.equals(Manifest.permission.ACCESS_COARSE_LOCATION))) {
                    // Both names share one request code, so the result callback receives both
                    // grant results in a single array.
                    permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
                }
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return;
            }
            // The permission can no longer be asked for, so send the user to the app settings
            startSettingsActivity(activity);
        };

        PermissionDialogHelper.showPermissionExplanationDialog(activity, permissionExplanationDialogListener, explanationImageResource, explanationTitleResource, explanationMessageResource);
    }

    /**
     * Fragment variant. Unlike the activity variant, it asks only for the named permission, even
     * for location. It reads the activity from the fragment, so the fragment must be attached both
     * when the dialog opens and when its listener runs.
     */
    private static void requestPermission(final @NonNull Fragment fragment,
                                          final int requestCode,
                                          final @NonNull String permissionType,
                                          final int explanationImageResource,
                                          final int explanationTitleResource,
                                          final int explanationMessageResource) {

        final PermissionExplanationDialogListener permissionExplanationDialogListener = () -> {
            if (canShowExplanation(fragment.getActivity(), permissionType) || getCanAskPermission(permissionType)) {
                // The permission can still be asked for, so make the actual permission request
                fragment.requestPermissions(new String[]{permissionType}, requestCode);
                return;
            }
            // The permission can no longer be asked for, so send the user to the app settings
            startSettingsActivity(fragment.getActivity());
        };

        PermissionDialogHelper.showPermissionExplanationDialog(fragment.getActivity(), permissionExplanationDialogListener, explanationImageResource, explanationTitleResource, explanationMessageResource);
    }

    /**
     * Opens this app's details page in system settings through a package: URI. If no activity
     * handles it, an error is only logged.
     */
    public static void startSettingsActivity(@NonNull final Activity activity) {
        final Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        final Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        try {
            activity.startActivity(intent);
        } catch (final ActivityNotFoundException e) {
            Log.e("Could not start Settings app.", e);
        }
    }

    /**
     * Saves the current rationale answer under the permission name. Once it is stored as false,
     * and the rationale also stays false, the explanation dialogs send the user to settings
     * instead of asking.
     */
    public static void setCanAskPermission(@NonNull final Activity activity,
                                           String permissionType) {
        final boolean canShowExplanation = canShowExplanation(activity, permissionType);
        CoreState.Instance().getUserPreferences().setCanAskPermission(permissionType, canShowExplanation);
    }

    private static Boolean getCanAskPermission(String permissionType) {
        // Reads the flag that setCanAskPermission stored for this permission name.
        return CoreState.Instance().getUserPreferences().canAskPermission(permissionType);
    }

    private static Boolean canShowExplanation(@NonNull final Activity activity, String permissionType) {
        // For fine location the rationale is checked for coarse location instead
        String permission = permissionType;
        if (permissionType.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
            permission = Manifest.permission.ACCESS_COARSE_LOCATION;
        }
        // Returns false both before the first request and after a denial with "don't ask again",
        // which is why callers combine it with the stored flag.
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }
}

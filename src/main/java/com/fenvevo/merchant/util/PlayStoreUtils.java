package com.fenvevo.merchant.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.fenvevo.merchant.R;

/**
 * Builds update prompt dialogs that send the user to this app's store listing. Both methods return
 * a created dialog without showing it, so the caller must call show(). The forced dialog offers
 * only the update button; the optional one adds a later button that dismisses it.
 */
public class PlayStoreUtils {

    /**
     * --------------------------------------------------------------------------------------------
     * Forced update dialog
     * --------------------------------------------------------------------------------------------
     */
    public static AlertDialog showForcedUpdateDialog(@NonNull final Activity activity, @NonNull final String message) {
        return new AlertDialog.Builder(activity)
                .setMessage(message)
                .setNeutralButton(R.string.sumup_update_now, (dialog, which) -> goToPlaystore(activity))
                .create();
    }

    /**
     * --------------------------------------------------------------------------------------------
     * Optional update dialog
     * --------------------------------------------------------------------------------------------
     */
    public static AlertDialog showUpdateDialog(@NonNull final Activity activity, @NonNull final String message) {
        return new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.sumup_update_now, (dialog, which) -> goToPlaystore(activity))
                .setNegativeButton(R.string.sumup_btn_later, (dialog, which) -> {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                })
                .create();
    }

    /**
     * Tries the store app first through a market: URI with this app's package name. If no activity
     * handles it, it opens the store's web page for the same package through UrlUtils.
     */
    private static void goToPlaystore(@NonNull final Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getApplicationContext().getPackageName())));
        } catch (final ActivityNotFoundException exception) {
            UrlUtils.openUrl(activity, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getApplicationContext().getPackageName()));
        }
    }
}

package com.fenvevo.merchant.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.fenvevo.android.logging.Log;

public class UrlUtils {

    /**
     * Opens the URL in whatever app handles it, usually the browser. With no such app it is only
     * logged.
     */
    public static void openUrl(Activity activity, Uri url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, url));
        } catch (ActivityNotFoundException e) {
            Log.e("No app to open " + url, e);
        }
    }
}

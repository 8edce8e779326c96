package com.fenvevo.merchant.util;

import android.content.Context;

import com.fenvevo.merchant.R;

import java.util.Map;

public class BitmapUtils {

    /**
     * Server images come as a map from density folder name ("mdpi", "hdpi", ...) to URL. This
     * picks the URL for the folder this screen's resources name; null when the map has none.
     */
    public static String getImageUrlForScreenConfiguration(Context context, Map<String, ?> images) {
        Object url = images.get(context.getString(R.string.sumup_setting_image_folder));
        return url instanceof String ? (String) url : null;
    }
}

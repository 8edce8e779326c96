package com.fenvevo.merchant.serverdriven.model;

import android.content.Context;

import com.fenvevo.merchant.util.BitmapUtils;

import java.io.Serializable;
import java.util.Map;

/**
 * A card scheme a reader accepts, told apart by the regex its card numbers match. A scheme may
 * send its payments through another api, and a blocked scheme is refused with its notification.
 */
public class CardScheme extends RefEntity implements Serializable {

    private String mRegex;
    private boolean mBlocked;
    private Notification mNotification;
    private Directive.Api mApi;
    private String mSignatureScreenType;
    /**
     * Icon URLs keyed by screen resolution.
     */
    private Map<String, String> mIcon;

    public String getRegex() {
        return mRegex;
    }

    public boolean isBlocked() {
        return mBlocked;
    }

    public Notification getNotification() {
        return mNotification;
    }

    /**
     * Null when the reader's api is used.
     */
    public Directive.Api getApi() {
        return mApi;
    }

    /**
     * The SignatureData.Type name of the signature screen for this scheme, e.g. "signature_credit".
     */
    public String getSignatureScreenType() {
        return mSignatureScreenType;
    }

    /**
     * The icon URL for the screen of the device, or null without icons.
     */
    public String getIconUrl(Context context) {
        return mIcon == null ? null : BitmapUtils.getImageUrlForScreenConfiguration(context, mIcon);
    }
}

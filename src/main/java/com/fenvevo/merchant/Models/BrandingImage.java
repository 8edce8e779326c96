package com.fenvevo.merchant.Models;

/**
 * One image of a {@link BrandingLogo}, for one screen resolution.
 */
public class BrandingImage {

    String mResolution;
    String mUrl;

    public String getResolution() {
        return mResolution;
    }

    public String getUrl() {
        return mUrl;
    }
}

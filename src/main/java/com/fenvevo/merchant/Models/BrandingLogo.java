package com.fenvevo.merchant.Models;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BrandingLogo {

    @SerializedName("maxwidth")
    int mMaxWidth = 0;

    @SerializedName("maxheight")
    int mMaxHeight = 0;

    List< BrandingImage > mImages = null;

    String mType;
    String mUsage;

    public BrandingLogo() {
        super();
    }

    public int getMaxWidth() {

        return mMaxWidth;
    }

    public int getMaxHeight() {

        return mMaxHeight;
    }

    public List< BrandingImage > getImages() {

        return mImages;
    }

    public String getType() {

        return mType;
    }

    public String getUsage() {

        return mUsage;
    }

    /**
     * Returns an URL for the branding image with the corresponding resolution.
     *
     * @param expectedUsage      Requested usage
     * @param expectedResolution Requested resolution
     * @return URL, or null if no matching image with an http(s) URL exists.
     */
    public String getImageUrlForUsageAndResolution( String expectedUsage, String expectedResolution ) {

        // expectedUsage must not be null. A null usage on this logo just fails the match. The
        // image list must be set before this is called.
        if( expectedUsage.equalsIgnoreCase( getUsage() ) && !getImages().isEmpty() ) {
            for( BrandingImage image : getImages() ) {
                // The first matching image in list order wins. Resolution is compared ignoring
                // case. The "http" prefix also accepts "https" URLs.
                if( image.getResolution().equalsIgnoreCase( expectedResolution ) && !TextUtils.isEmpty( image.getUrl() ) && image.getUrl().startsWith( "http" ) ) {
                    return image.getUrl();
                }
            }
        }
        return null;
    }
}

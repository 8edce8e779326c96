package com.fenvevo.merchant.events;

import android.os.Bundle;

/**
 * Opens one of the app's own (static) screens, named by its reference, with the given extras.
 */
public class ShowCheckoutStaticScreenEvent {

    private final String mScreenName;
    private final Bundle mExtras;

    public ShowCheckoutStaticScreenEvent(String screenName, Bundle extras) {
        mScreenName = screenName;
        mExtras = extras;
    }

    public String getScreenName() {
        return mScreenName;
    }

    public Bundle getExtras() {
        return mExtras;
    }
}

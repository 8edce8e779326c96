/*
 * Holds one server response: payment types, the screen to show, all screens, readers, total, an
 * unmatched-reader notification, EMV error texts and the last transaction. Screens are looked up
 * by ref through a map built from the screen list on first use.
 */
package com.fenvevo.merchant.serverdriven.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RpcResult {

    /**
     * Maps payment type names to integer values as received; nothing in this class interprets
     * them.
     */
    private Map<String, Integer> mPaymentTypes;

    private String mShowScreen;

    private List<Screen> mScreens;

    private List<Reader> mReaders;

    private Integer mTotal;

    private Notification mNotificationUnmatchedReader;

    /**
     * Built from mScreens on the first getScreen or getScreenMap call and not rebuilt later, so it
     * reflects the screen list at that moment.
     */
    private Map<String, Screen> mScreenMap;

    private Map<String, String> mEmvErrors;

    private LastTransaction mLastTransaction;

    public RpcResult() {
    }

    public Map<String, Integer> getPaymentTypes() {
        return mPaymentTypes;
    }

    public List<Screen> getScreens() {
        return mScreens;
    }

    public Screen getScreen(String screenRef) {
        //lazy"ish" initialization
        if (mScreenMap == null) {
            initScreenMap();
        }
        // An unknown ref yields null.
        return mScreenMap.get(screenRef);
    }

    public Map<String, Screen> getScreenMap() {
        //lazy"ish" initialization
        if (mScreenMap == null) {
            initScreenMap();
        }
        return mScreenMap;
    }

    /**
     * Requires mScreens to be non-null at first use. With duplicate refs the later screen
     * overwrites the earlier one, so two screens with ref "a" resolve to the second.
     */
    private void initScreenMap() {
        mScreenMap = new HashMap<>();
        for (Screen screen : mScreens) {
            mScreenMap.put(screen.getRef(), screen);
        }
    }

    public String getShowScreen() {
        return mShowScreen;
    }

    public List<Reader> getReaders() {
        return mReaders;
    }

    /**
     * Readers are the only part of the result with a setter.
     */
    public void setReaders(List<Reader> readers) {
        mReaders = readers;
    }

    public Integer getTotal() {
        return mTotal;
    }

    public Notification getNotificationUnmatchedReader() {
        return mNotificationUnmatchedReader;
    }

    public Map<String, String> getEmvErrors() {
        return mEmvErrors;
    }

    public LastTransaction getLastTransaction() {
        return mLastTransaction;
    }

    @Override
    public String toString() {
        // Only the screen to show is printed.
        return String.format("RpcResult{show_screen=%s}", mShowScreen);
    }
}

package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;

/**
 * References a {@link Class} that is either a fragment
 * or an Android client {@link android.app.Activity}
 */
public class StaticScreenEntry implements Serializable {

    /**
     * Both fields are final, so an entry never changes after construction.
     */
    private final boolean mIsFragment;
    private final Class mClass;

    /**
     * @param c the class reference
     */
    public StaticScreenEntry(Class c) {
        // Defaults to a non-fragment entry.
        this(c, false);
    }

    /**
     * @param aClass     a class
     * @param isFragment whether the screen is a fragment class
     */
    public StaticScreenEntry(Class aClass, boolean isFragment) {
        mIsFragment = isFragment;
        mClass = aClass;
    }

    /**
     * @return the class of this screen.
     */
    public Class getActivityClass() {
        // Returns the fragment class when isFragment() is true.
        return mClass;
    }

    /**
     * @return true if the screen is a fragment
     */
    public boolean isFragment() {
        return mIsFragment;
    }

    @Override
    public String toString() {
        return "StaticScreenEntry{" + "mClass=" + mClass + ", mIsFragment=" + mIsFragment + '}';
    }
}

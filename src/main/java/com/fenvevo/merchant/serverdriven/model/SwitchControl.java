package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;

/**
 * A switch on a screen; each change runs its directive with the switch ref and the new value.
 */
public class SwitchControl extends RefEntity implements Serializable {

    private String mText;
    private boolean mDefaultValue;
    private Directive mDirective;

    public String getText() {
        return mText;
    }

    public boolean getDefaultValue() {
        return mDefaultValue;
    }

    public Directive getDirective() {
        return mDirective;
    }
}

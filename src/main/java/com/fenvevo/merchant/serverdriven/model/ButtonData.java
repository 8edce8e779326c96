package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;

/**
 * A button of a screen: its label, the directive it runs and, when the user must agree first, a
 * confirmation with a directive for cancelling.
 */
public class ButtonData extends RefEntity implements Serializable {

    private String mName;
    private boolean mDisabled;
    private Directive mDirective;
    private Directive mCancelDirective;
    private Confirmation mConfirmation;

    public ButtonData() {
    }

    public String getName() {
        return mName;
    }

    public boolean isDisabled() {
        return mDisabled;
    }

    public Directive getDirective() {
        return mDirective;
    }

    public Directive getCancelDirective() {
        return mCancelDirective;
    }

    public boolean hasCancelDirective() {
        return mCancelDirective != null;
    }

    public Confirmation getConfirmation() {
        return mConfirmation;
    }

    /**
     * True when there is a confirmation to show and it has the text to show.
     */
    public boolean hasValidConfirmation() {
        return mConfirmation != null && mConfirmation.isShow() && mConfirmation.getNotification() != null;
    }

    @Override
    public String toString() {
        return "ButtonData{" +
                "ref='" + mRef + '\'' +
                ", name='" + mName + '\'' +
                ", disabled=" + mDisabled +
                ", directive=" + mDirective +
                '}';
    }
}

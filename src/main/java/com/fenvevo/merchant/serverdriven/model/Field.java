package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;

/**
 * An input field of a section, with its title and the validation of what is typed.
 */
public class Field extends RefEntity implements Serializable {

    private String mTitle;
    private Validation mValidation;

    public String getTitle() {
        return mTitle;
    }

    /**
     * Null when the input is not checked.
     */
    public Validation getValidation() {
        return mValidation;
    }
}

package com.fenvevo.merchant.validators;

import android.text.TextUtils;
import android.widget.EditText;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.util.ThemeUtils;

import java.util.regex.Pattern;

/**
 * Base of the input validators. validate() checks and shows the result on the field; isValid()
 * only checks.
 */
public abstract class Validator {

    /**
     * The field's text colour before any error, restored once the input is valid again.
     */
    private final int mDefaultTextColor;

    public Validator(int defaultTextColor) {
        mDefaultTextColor = defaultTextColor;
    }

    public abstract boolean validate();

    public abstract boolean isValid();

    /**
     * An optional field is always valid here; a required one needs some input.
     */
    protected boolean isValidAsRequired(String input, boolean optional) {
        return optional || !TextUtils.isEmpty(input);
    }

    /**
     * Without a pattern every input is valid; otherwise the whole input must match.
     */
    protected boolean isValidOnPattern(String input, Pattern pattern) {
        return pattern == null || pattern.matcher(input).matches();
    }

    /**
     * An invalid field shows the message as its error and its text in the theme's warning colour;
     * a valid one loses the error and gets its default colour back.
     */
    protected void setErrorMessage(EditText field, boolean isValid, String errorMessage) {
        if (isValid) {
            field.setError(null);
            field.setTextColor(mDefaultTextColor);
        } else {
            field.setError(errorMessage);
            field.setTextColor(ThemeUtils.getColorFromThemeAttribute(R.attr.sumupColorWarning, field.getContext()));
        }
    }
}

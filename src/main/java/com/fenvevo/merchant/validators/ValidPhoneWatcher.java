package com.fenvevo.merchant.validators;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.serverdriven.model.PhoneSpec;
import com.fenvevo.merchant.util.ThemeUtils;

/**
 * Follows a phone number field while the user types. The number is shown in the warning colour
 * while it does not look valid, and the action button is enabled whenever there is any input: an
 * invalid number can still be sent after the user confirms it.
 */
public class ValidPhoneWatcher implements TextWatcher {

    private final Context mContext;
    private final EditText mPhoneNumberField;
    private final Button mActionButton;
    private final PhoneSpec mPhoneSpec;
    private final String mBusinessCountryCode;

    public ValidPhoneWatcher(Context context, EditText phoneNumberField, Button actionButton,
                             PhoneSpec phoneSpec, String businessCountryCode) {
        mContext = context;
        mPhoneNumberField = phoneNumberField;
        mActionButton = actionButton;
        mPhoneSpec = phoneSpec;
        mBusinessCountryCode = businessCountryCode;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        boolean isValid = PhoneNumberValidator.isPhoneValid(s, mPhoneSpec, mBusinessCountryCode);
        int colorAttr = isValid || s.length() == 0 ? R.attr.sumupTextColor : R.attr.sumupColorWarning;
        mPhoneNumberField.setTextColor(ThemeUtils.getColorFromThemeAttribute(colorAttr, mContext));
        mActionButton.setEnabled(s.length() > 0);
    }
}

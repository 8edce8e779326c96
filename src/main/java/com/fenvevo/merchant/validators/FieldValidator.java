/*
 * Validates one EditText against a Validation model: required state, then a regex, then a Luhn
 * checksum for LUHN types. When a typing regex is configured, the constructor adds a listener that
 * re-checks it after every edit and stores the result in mValidWhenTyping. Both validate and
 * isValid respect that result.
 */
package com.fenvevo.merchant.validators;

import android.text.Editable;
import android.widget.EditText;

import com.fenvevo.merchant.serverdriven.model.Validation;
import com.fenvevo.merchant.util.StringUtils;
import com.fenvevo.merchant.util.Utils;

public class FieldValidator extends Validator {

	private final EditText mField;

	private final Validation mValidation;

	/**
	 * Stays true when no typing regex is configured, so only the full checks decide.
	 */
	private boolean mValidWhenTyping = true;

	public FieldValidator(EditText field, Validation validation) {
		super(field.getCurrentTextColor());
		this.mField = field;
		this.mValidation = validation;
		addValidationWhileTyping();
	}

	@Override
	public boolean validate() {
		boolean isValid = true;

		String input = prepareForValidation(mField.getText().toString());

		if (mValidWhenTyping) {
			// First check the required state
			isValid = isValidAsRequired(input, mValidation.isOptional());

			// Then regex
			isValid = isValid && isValidOnPattern(input, mValidation.getRegexPattern());

			// Finally the Luhn check, if required
			if (isValid && requiresLuhnValidation()) {
				isValid = Utils.LuhnCheck.isValid(input);
			}

			setErrorMessage(mField, isValid, mValidation.getErrorMessage());
		}

		// While the typing check fails, validate returns false without replacing the error the
		// listener set.
		return mValidWhenTyping && isValid;
	}

	/**
	 * Same checks as validate without the Luhn step, and no error message is set.
	 */
	@Override
	public boolean isValid() {
		boolean isValid = true;

		String input = prepareForValidation(mField.getText().toString());

		if (mValidWhenTyping) {
			// First check the required state
			isValid = isValidAsRequired(input, mValidation.isOptional());

			// Then regex
			isValid = isValid && isValidOnPattern(input, mValidation.getRegexPattern());
		}

		return mValidWhenTyping && isValid;
	}

	private void addValidationWhileTyping() {
		if (mValidation.getRegexDuringTyping() != null) {
			mField.addTextChangedListener(new Utils.AfterTextChangedOnlyTextWatcher() {

				@Override
				public void afterTextChanged(Editable editable) {
					String input = prepareForValidation(editable.toString());
					mValidWhenTyping = isValidOnPattern(input, mValidation.getRegexWhileTypingPattern());
					setErrorMessage(mField, mValidWhenTyping, mValidation.getErrorDuringTyping());
				}

			});
		}
	}

	private String prepareForValidation(String input) {
		// Input such as "4111 1111" becomes "41111111" before the regex and Luhn checks.
		return requiresLuhnValidation() ? StringUtils.removeWhiteSpaces(input) : input;
	}

	private boolean requiresLuhnValidation() {
		return Validation.Type.LUHN.equals(mValidation.getType());
	}
}

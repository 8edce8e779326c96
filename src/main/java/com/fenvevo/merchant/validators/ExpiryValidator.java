/*
 * Validates a month field and a year field together as one expiry date. validate first runs the
 * optional per-field validators. Only when both pass does it mark both fields with the shared
 * error, depending on whether the parsed date is expired. isValid checks only the per-field
 * validators, not the date.
 */
package com.fenvevo.merchant.validators;

import android.widget.EditText;

import java.util.Calendar;

public class ExpiryValidator extends Validator {

	private final EditText mMonth;

	private final EditText mYear;

	private final String mErrorMessage;
	
	private FieldValidator mMonthValidator;
	
	private FieldValidator mYearValidator;

	public ExpiryValidator(EditText month, EditText year, String errMessage) {
		super(month.getCurrentTextColor());
		mMonth = month;
		mYear = year;
		mErrorMessage = errMessage;
	}
	
	/**
	 * Both validators must be FieldValidator instances, or the casts throw ClassCastException.
	 */
	public ExpiryValidator(Validator monthValidator, EditText month, Validator yearValidator, EditText year, String errMessage) {
		this(month, year, errMessage);
		mMonthValidator = (FieldValidator)monthValidator;
		mYearValidator = (FieldValidator)yearValidator;
	}

	@Override
	public boolean validate() {
		// && stops at a failing month, so the year validator does not run and its error state is
		// not refreshed.
		boolean length = validateMonth() && validateYear();

		boolean date = isValidExpiryDate();

		if (length) {
			setErrorMessage(mMonth, date, mErrorMessage);
			setErrorMessage(mYear, date, mErrorMessage);
		}

		return length && date;
	}

	@Override
	public boolean isValid() {
		return isMonthValid() && isYearValid();
	}

	private boolean validateYear() {
		return mYearValidator == null ? true : mYearValidator.validate();
	}
	
	private boolean isYearValid() {
		return mYearValidator == null ? true : mYearValidator.isValid();
	}
	
	private boolean validateMonth() {
		return mMonthValidator == null ? true : mMonthValidator.validate();
	}
	
	private boolean isMonthValid() {
		return mMonthValidator == null ? true : mMonthValidator.isValid();
	}
	
	/**
	 * Empty or non-numeric text counts as invalid instead of throwing.
	 */
	private boolean isValidExpiryDate() {
		String monthString = mMonth.getText().toString();
		String yearString = mYear.getText().toString();

		boolean expired;
		try {
			int month = Integer.valueOf(monthString);
			int year = Integer.valueOf(yearString);
			Calendar calendar = Calendar.getInstance();
			expired = ValidationUtils.isExpired(calendar, month, year);
		} catch (NumberFormatException e) {
			return false;
		}

		return !expired;
	}
}

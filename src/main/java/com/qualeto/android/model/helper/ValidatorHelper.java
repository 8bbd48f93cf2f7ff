/*
 * Validates form fields and collects the errors as string resource ids. Each validate call runs
 * one validator, appends a non-zero result and returns this, so calls chain. hasError and
 * getFirstError then read the collected list in call order. The list is never cleared, so errors
 * from earlier calls stay.
 */
package com.qualeto.android.model.helper;

import com.qualeto.android.commons.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class ValidatorHelper {

	public static final int PASSWORD_MIN_LENGTH = 6;
	public static final int PASSWORD_MAX_LENGTH = 20;

	private static final Pattern EMAIL_PATTERN = Pattern.compile("[\\w.%+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}");

	public static final Validator EMAIL_VALIDATOR = new Validator() {
		@Override
		public int validate(String value) {
			if (value == null || value.trim().length() == 0) {
				return R.string.validator_email_empty;
			}
			return EMAIL_PATTERN.matcher(value.trim()).matches() ? 0 : R.string.validator_email_invalid;
		}
	};

	public static final Validator PASSWORD_VALIDATOR = new Validator() {
		@Override
		public int validate(String value) {
			if (value == null || value.length() == 0) {
				return R.string.validator_password_empty;
			}
			// Length is counted without trimming, and both bounds are inclusive. Values of 6 and
			// 20 characters pass, while 5 and 21 get the length error.
			return value.length() < PASSWORD_MIN_LENGTH || value.length() > PASSWORD_MAX_LENGTH
					? R.string.validator_password_length : 0;
		}
	};

	private final List<Integer> errors = new ArrayList<Integer>();

	public ValidatorHelper validate(Validator validator, String value) {
		int error = validator.validate(value);
		if (error != 0) {
			errors.add(error);
		}
		return this;
	}

	public boolean hasError() {
		return !errors.isEmpty();
	}

	/**
	 * Throws IndexOutOfBoundsException when no error was collected, so call hasError first.
	 */
	public int getFirstError() {
		return errors.get(0);
	}

	public interface Validator {
		/** @return the string resource id of the error, or 0 when the value is valid */
		int validate(String value);
	}
}

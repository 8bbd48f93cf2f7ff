/*
 * Unit tests of ValidatorHelper's chained checks. Email and password are validated on one helper,
 * and getFirstError answers the string resource of the earliest failing check, so an empty email
 * outranks an empty password.
 */
package com.qualeto.android.model.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qualeto.android.commons.R;

import org.junit.Test;

public class ValidatorHelperTest {

	private ValidatorHelper validateLogin(String email, String password) {
		return new ValidatorHelper().validate(ValidatorHelper.EMAIL_VALIDATOR, email).validate(
				ValidatorHelper.PASSWORD_VALIDATOR, password);
	}

	@Test
	public void emptyEmailIsTheFirstError() {
		ValidatorHelper helper = validateLogin("", "");
		assertTrue(helper.hasError());
		assertEquals(R.string.validator_email_empty, helper.getFirstError());
	}

	@Test
	public void malformedEmailIsRejected() {
		assertEquals(R.string.validator_email_invalid, validateLogin("reader@", "secret1").getFirstError());
	}

	@Test
	public void shortPasswordIsRejected() {
		// The email passes, so the five-character password supplies the first error.
		ValidatorHelper helper = validateLogin("reader@example.com", "12345");
		assertTrue(helper.hasError());
		assertEquals(R.string.validator_password_length, helper.getFirstError());
	}
}

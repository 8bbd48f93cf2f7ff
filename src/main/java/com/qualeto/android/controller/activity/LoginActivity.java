/*
 * Login screen that wires the email and password fields and the register button to the inherited
 * accountHelper, passing the imageLoader's skin mode along with each login or registration call,
 * and sets the top bar title on creation.
 */
package com.qualeto.android.controller.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_9LWVAff.R;
import com.qualeto.android.view.TopBar;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_login)
public class LoginActivity extends BaseLoginActivity {

	@Inject
	private TopBar topBar;

	@InjectView(R.id.email)
	private EditText emailField;

	@InjectView(R.id.password)
	private EditText passwordField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		topBar.setTitle(getString(R.string.login));
	}

	@Override
	public void clickOnLoginBtn(View v) {
		// Field text is sent as typed, with no trimming or empty check here.
		accountHelper.login(emailField.getText().toString(), passwordField
				.getText().toString(), imageLoader.skinMode());
	}

	public void clickOnRegisterBtn(View v) {
		accountHelper.register(imageLoader.skinMode());
	}

}

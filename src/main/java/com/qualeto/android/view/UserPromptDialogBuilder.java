/*
 * Shows a day-skin MessageDialog with the given message and continue and cancel buttons, and calls
 * onClickButton1 only when continue is pressed; cancel or back just dismiss it. Each call to show
 * creates a new dialog.
 */
package com.qualeto.android.view;

import android.content.Context;

import com.qualeto.android.commons.R;

public abstract class UserPromptDialogBuilder {
	private Context context;
	private int messageRes;

	public UserPromptDialogBuilder(Context context, int messageRes) {
		this.context = context;
		this.messageRes = messageRes;
	}

	public abstract void onClickButton1();

	public void show() {
		new MessageDialog(context, context.getString(messageRes), R.string.dialog_btn_text_continue,
				R.string.dialog_btn_text_cancel, true) {
			@Override
			protected void onClick(int buttonId) {
				if (buttonId == OK_BUTTON_ID) {
					onClickButton1();
				}
			}
		}.show();
	}
}

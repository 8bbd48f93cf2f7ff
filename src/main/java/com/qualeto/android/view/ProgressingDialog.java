/*
 * Dialog that shows a progress layout with a message from a string resource, and falls back to a
 * generic progressing text. Touches outside do not close it, but the back key still can, since
 * cancelable is left at its default.
 */
package com.qualeto.android.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.qualeto.android.commons.R;

public class ProgressingDialog extends Dialog {
	private int textRes;

	public ProgressingDialog(Context context) {
		this(context, R.string.progressing_text_default);
	}

	public ProgressingDialog(Context context, int textRes) {
		super(context, R.style.CustomDialog);
		this.textRes = textRes;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_progressing);
		setCanceledOnTouchOutside(false);
		((TextView) findViewById(R.id.message)).setText(textRes);
	}
}

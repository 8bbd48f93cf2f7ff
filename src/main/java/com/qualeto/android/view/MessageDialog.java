/*
 * Abstract dialog that shows a message with an OK button and an optional cancel button, and leaves
 * each button's reaction to subclasses. The constructor picks the night or day dialog style from
 * the skin mode. onCreate fills the layout, hides cancel when it has no text, recolors for night
 * mode and sizes the window to a share of the screen width. Any button click dismisses the dialog
 * and then passes the button's id to onClick. ConfirmDialogBuilder wraps this into a
 * confirm/cancel prompt that calls onConfirm only for OK.
 */
package com.qualeto.android.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.util.Constants;

public abstract class MessageDialog extends Dialog {
	public static final int OK_BUTTON_ID = R.id.dialog_ok_button;
	public static final int CANCEL_BUTTON_ID = R.id.dialog_cancel_button;

	private String message;
	private int okTextRes;
	/**
	 * Null means no cancel button: onCreate hides it instead of giving it text.
	 */
	private Integer cancelTextRes;
	private SkinMode skinMode;

	public MessageDialog(Context context, String message, int okTextRes, Integer cancelTextRes, boolean cancelable) {
		this(context, message, okTextRes, cancelTextRes, cancelable, SkinMode.DAY);
	}

	public MessageDialog(Context context, String message, int okTextRes, Integer cancelTextRes, boolean cancelable,
			SkinMode skinMode) {
		super(context, skinMode == SkinMode.NIGHT ? R.style.CustomDialogNightMode : R.style.CustomDialog);
		this.message = message;
		this.okTextRes = okTextRes;
		this.cancelTextRes = cancelTextRes;
		this.skinMode = skinMode;
		setCancelable(cancelable);
		// With no activity window to attach to, the dialog is made a system alert window so it can
		// still show from other contexts.
		if (!(context instanceof Activity)) {
			getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_message);

		TextView messageView = (TextView) findViewById(R.id.message);
		messageView.setText(message);
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissing first means the dialog is already closed when the subclass reacts.
				dismiss();
				MessageDialog.this.onClick(v.getId());
			}
		};
		Button ok = (Button) findViewById(OK_BUTTON_ID);
		ok.setText(okTextRes);
		ok.setOnClickListener(listener);
		Button cancel = (Button) findViewById(CANCEL_BUTTON_ID);
		if (cancelTextRes == null) {
			cancel.setVisibility(View.GONE);
		} else {
			cancel.setText(cancelTextRes);
			cancel.setOnClickListener(listener);
		}

		Resources res = getContext().getResources();
		if (skinMode == SkinMode.NIGHT) {
			findViewById(R.id.container).setBackgroundColor(res.getColor(R.color.color_15));
			findViewById(R.id.horizontal_line).setBackgroundColor(res.getColor(R.color.dialog_line_night));
			messageView.setTextColor(res.getColor(R.color.color_12));
			ok.setTextColor(res.getColor(R.color.color_12));
			cancel.setTextColor(res.getColor(R.color.color_12));
		}
		WindowManager.LayoutParams layoutparams = getWindow().getAttributes();
		layoutparams.width = (int) (res.getDisplayMetrics().widthPixels * Constants.DIALOG_WIDTH_RATIO);
	}

	/**
	 * Called only from button clicks, with OK_BUTTON_ID or CANCEL_BUTTON_ID; cancelling with back
	 * does not reach it.
	 */
	protected abstract void onClick(int buttonId);

	public abstract static class ConfirmDialogBuilder {
		protected Context context;
		private int messageRes;
		private SkinMode skinMode;

		public ConfirmDialogBuilder(Context context, int messageRes) {
			this(context, messageRes, SkinMode.DAY);
		}

		public ConfirmDialogBuilder(Context context, int messageRes, SkinMode skinMode) {
			this.context = context;
			this.messageRes = messageRes;
			this.skinMode = skinMode;
		}

		protected abstract void onConfirm();

		public void show() {
			new MessageDialog(context, context.getString(messageRes), R.string.dialog_btn_text_confirm,
					R.string.dialog_btn_text_cancel, true, skinMode) {
				@Override
				protected void onClick(int buttonId) {
					if (buttonId == OK_BUTTON_ID) {
						onConfirm();
					}
				}
			}.show();
		}
	}
}

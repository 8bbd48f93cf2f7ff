/*
 * Abstract dialog for picking a text size with a 0 to 100 slider that maps linearly onto the range
 * from Constants.ARTICLE_MIN_TEXT_SIZE_IN_SP to 25 sp. The slider starts at the position of the
 * current size, and each move recomputes textSize and shows it rounded. OK dismisses and hands the
 * last value to onConfirmed; cancel only dismisses.
 */
package com.qualeto.android.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.Utils;

public abstract class SeekBarDialog extends Dialog {
	private static final float MAX_TEXT_SIZE_IN_SP = 25f;
	private static final int STEPS = 100;

	private float textSize;

	public SeekBarDialog(Context context, float currentTextSize) {
		super(context, R.style.CustomDialog);
		this.textSize = currentTextSize;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_seek_bar);
		setCanceledOnTouchOutside(true);

		final TextView value = (TextView) findViewById(R.id.seek_bar_value);
		value.setText(String.valueOf(Utils.round(textSize, 1)));
		SeekBar seekBar = (SeekBar) findViewById(R.id.seek_bar);
		seekBar.setMax(STEPS);
		// Inverse of the mapping in onProgressChanged: a size halfway between the minimum and 25
		// gives progress 50, and SeekBar clamps sizes outside the range to 0 or STEPS.
		seekBar.setProgress(Math.round((textSize - Constants.ARTICLE_MIN_TEXT_SIZE_IN_SP) * STEPS
				/ (MAX_TEXT_SIZE_IN_SP - Constants.ARTICLE_MIN_TEXT_SIZE_IN_SP)));
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// With a minimum of m, progress 0 gives m, 50 gives m + (25 - m) / 2 and 100 gives
				// 25.
				textSize = Constants.ARTICLE_MIN_TEXT_SIZE_IN_SP
						+ (MAX_TEXT_SIZE_IN_SP - Constants.ARTICLE_MIN_TEXT_SIZE_IN_SP) * progress / STEPS;
				value.setText(String.valueOf(Utils.round(textSize, 1)));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		findViewById(R.id.dialog_ok_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				// If the slider was never moved, this is the size passed to the constructor,
				// unrounded.
				onConfirmed(textSize);
			}
		});
		findViewById(R.id.dialog_cancel_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		WindowManager.LayoutParams layoutparams = getWindow().getAttributes();
		layoutparams.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels
				* Constants.DIALOG_WIDTH_RATIO);
	}

	protected abstract void onConfirmed(float textSize);
}

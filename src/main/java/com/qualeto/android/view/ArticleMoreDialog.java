/*
 * A fade dialog offering a night-mode toggle and a text-size slider. Both settings are read from
 * and saved to PreferencesHelper. Changes go straight to the subclass through updateView and
 * updateTextSize. The slider maps progress 0 to STEPS linearly onto the minimum to
 * MAX_TEXT_SIZE_IN_SP range.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.Utils;

public abstract class ArticleMoreDialog extends FadeDialog {
	private static final float MAX_TEXT_SIZE_IN_SP = 25f;
	/**
	 * Slider resolution. Each step covers (max - min) / 100 sp.
	 */
	private static final int STEPS = 100;

	private int screenWidth;
	private PreferencesHelper prefHelper;
	private CheckBox nightMode;
	private TextView textSizeTitle;
	private float textSize;

	public ArticleMoreDialog(Context context, int anchorX, int distanceFromBottom, int screenWidth,
			PreferencesHelper prefHelper) {
		super(context, anchorX, distanceFromBottom);
		this.screenWidth = screenWidth;
		this.prefHelper = prefHelper;
	}

	@Override
	protected View getView() {
		View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_article_more, null);
		view.setLayoutParams(new ViewGroup.LayoutParams(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

		nightMode = (CheckBox) view.findViewById(R.id.article_more_night_mode);
		// An unset skin preference counts as DAY, so the box starts unchecked.
		nightMode.setChecked(prefHelper.get(SkinMode.class, Constants.CURRENT_SKIN, SkinMode.DAY) == SkinMode.NIGHT);
		nightMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The mode is saved before restyling, then this dialog's own views are updated
				// before the subclass's.
				SkinMode skinMode = isChecked ? SkinMode.NIGHT : SkinMode.DAY;
				prefHelper.save(skinMode, Constants.CURRENT_SKIN);
				updateResources(skinMode);
				updateView(skinMode);
			}
		});

		textSizeTitle = (TextView) view.findViewById(R.id.article_more_text_size_title);
		// The default size comes from an integer resource when no size has been saved.
		textSize = prefHelper.get(Float.class, R.id.article_text_size,
				(float) getContext().getResources().getInteger(R.integer.default_text_size));
		SeekBar seekBar = (SeekBar) view.findViewById(R.id.article_more_text_size);
		seekBar.setMax(STEPS);
		// Inverse of the mapping in onProgressChanged. If the minimum were 10sp, a size of 17.5sp
		// gives round(7.5 * 100 / 15) = 50.
		seekBar.setProgress(Math.round((textSize - Constants.ARTICLE_MIN_TEXT_SIZE_IN_SP) * STEPS
				/ (MAX_TEXT_SIZE_IN_SP - Constants.ARTICLE_MIN_TEXT_SIZE_IN_SP)));
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Ignores changes made by setProgress, so opening the dialog does not push a size
				// back to the subclass.
				if (fromUser) {
					textSize = Constants.ARTICLE_MIN_TEXT_SIZE_IN_SP
							+ (MAX_TEXT_SIZE_IN_SP - Constants.ARTICLE_MIN_TEXT_SIZE_IN_SP) * progress / STEPS;
					updateTextSize(textSize);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The size is saved only when the drag ends, not on every progress step.
				prefHelper.save(textSize, R.id.article_text_size);
			}
		});
		return view;
	}

	@Override
	protected void updateResources(SkinMode skinMode) {
		super.updateResources(skinMode);
		Utils.updateTextColor(nightMode, R.color.color_14, R.color.color_12, skinMode);
		Utils.updateTextColor(textSizeTitle, R.color.color_14, R.color.color_12, skinMode);
	}

	public abstract void updateView(SkinMode skinMode);

	protected abstract void updateTextSize(float sizeSp);
}

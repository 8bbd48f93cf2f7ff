/*
 * Check box that keeps its change listener itself instead of handing it to CompoundButton, and
 * calls it from performClick after the toggle with the new state. setTitle sets the label, and
 * updateSkins recolors the text for the skin mode.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.util.Utils;

public class SettingCheckBox extends CheckBox {
	private OnCheckedChangeListener onCheckedChangeListener;

	public SettingCheckBox(Context context) {
		super(context);
	}

	public SettingCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// the listener hears the user's toggles only: the callers set the loaded state with setChecked and save each
	// change themselves
	@Override
	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		onCheckedChangeListener = listener;
	}

	@Override
	public boolean performClick() {
		// The toggle happens inside super.performClick, so isChecked below already reads the new
		// state.
		boolean handled = super.performClick();
		if (onCheckedChangeListener != null) {
			onCheckedChangeListener.onCheckedChanged(this, isChecked());
		}
		return handled;
	}

	public void setTitle(String title) {
		setText(title);
	}

	public void updateSkins(SkinMode skinMode) {
		Utils.updateTextColor(this, R.color.color_14, R.color.color_4, skinMode);
	}
}

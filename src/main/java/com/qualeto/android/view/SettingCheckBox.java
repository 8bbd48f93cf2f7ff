package com.qualeto.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.util.Utils;

/** A settings row's check box: its listener hears the user's taps only, not the values the code sets. */
public class SettingCheckBox extends CheckBox {
	private OnCheckedChangeListener listener;

	public SettingCheckBox(Context context) {
		super(context);
	}

	public SettingCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean performClick() {
		boolean handled = super.performClick();
		if (listener != null) {
			listener.onCheckedChanged(this, isChecked());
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

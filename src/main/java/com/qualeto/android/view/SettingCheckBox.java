package com.qualeto.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.util.Utils;

public class SettingCheckBox extends CheckBox {

	public SettingCheckBox(Context context) {
		super(context);
	}

	public SettingCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTitle(String title) {
		setText(title);
	}

	public void updateSkins(SkinMode skinMode) {
		Utils.updateTextColor(this, R.color.color_14, R.color.color_4, skinMode);
	}
}

package com.qualeto.android.controller.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.SkinMode;

public abstract class BaseAboutActivity extends TrackedRoboActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		try {
			String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			((TextView) findViewById(R.id.version)).setText(getString(R.string.version_name, versionName));
		} catch (PackageManager.NameNotFoundException e) {
		}
		initTopBar();
	}

	protected abstract void initTopBar();

	@Override
	public void updateSkins(SkinMode skinMode) {
		findViewById(R.id.container).setBackgroundResource(R.color.color_6);
		((TextView) findViewById(R.id.title)).setTextColor(getResources().getColor(R.color.color_4));
		((TextView) findViewById(R.id.version)).setTextColor(getResources().getColor(R.color.color_4));
	}
}

/*
 * Fragment-capable copy of the skin-tracking base activity. onResume calls updateSkins only when
 * the image loader's mode differs from the last mode applied. The recorded mode starts at DAY, and
 * the default updateSkins does nothing.
 */
package com.qualeto.android.controller.activity;

import com.google.inject.Inject;
import com.qualeto.android.controller.ThemeChanger;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.helper.PreferencesHelper;

import roboguice.activity.RoboFragmentActivity;

public abstract class TrackedRoboFragmentActivity extends RoboFragmentActivity implements ThemeChanger {
	@Inject
	protected ImageLoader imageLoader;

	@Inject
	protected PreferencesHelper prefHelper;

	private SkinMode skinMode = SkinMode.DAY;

	@Override
	protected void onResume() {
		super.onResume();
		SkinMode currentSkinMode = imageLoader.skinMode();
		if (currentSkinMode != skinMode) {
			skinMode = currentSkinMode;
			updateSkins(currentSkinMode);
		}
	}

	@Override
	public void updateSkins(SkinMode skinMode) {
	}
}

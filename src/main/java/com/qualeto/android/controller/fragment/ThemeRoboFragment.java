/*
 * Gives fragments a day/night skin hook. The skin last applied is kept in a field and compared
 * with the image loader's skin mode on each resume, and updateSkins runs only when the two differ.
 */
package com.qualeto.android.controller.fragment;

import android.os.Bundle;
import android.view.View;

import com.google.inject.Inject;
import com.qualeto.android.controller.ThemeChanger;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.ImageLoader;

import roboguice.fragment.RoboFragment;

public abstract class ThemeRoboFragment extends RoboFragment implements ThemeChanger {
	@Inject
	protected ImageLoader imageLoader;

	private SkinMode skinMode = SkinMode.DAY;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Freshly created views carry the day skin, so the field is reset here. If the loader
		// reports NIGHT, the next onResume sees a difference and reapplies the skin.
		skinMode = SkinMode.DAY;
	}

	@Override
	public void onResume() {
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

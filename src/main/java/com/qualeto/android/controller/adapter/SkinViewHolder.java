/*
 * Base row holder that applies skin resources only when Utils.shouldUpdateSkin approves. It
 * compares the mode stored on the row view's tag, calls updateResources, then records the new mode
 * under item_skin_tag so the next bind can skip the work.
 */
package com.qualeto.android.controller.adapter;

import android.view.View;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.util.Utils;

public abstract class SkinViewHolder {
	protected View container;

	public SkinViewHolder(View container) {
		this.container = container;
	}

	public void updateSkins(SkinMode skinMode) {
		if (Utils.shouldUpdateSkin(container.getTag(R.id.item_skin_tag), skinMode)) {
			updateResources(skinMode);
			container.setTag(R.id.item_skin_tag, skinMode);
		}
	}

	protected abstract void updateResources(SkinMode skinMode);
}

package com.qualeto.android.controller.adapter;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.ImageDisplayPolicy;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileUpdateEntry;
import com.qualeto.model.domain.mobile.MobileUser;

/**
 * Base holder for update rows. display fills the shared fields: action user name (or an anonymous
 * label), avatar, action time and the type description. Then displaySpecific lets each subclass
 * fill its own part. Skins recolour the shared views.
 */
public abstract class UpdateItem extends SkinViewHolder {
	private LinearLayout layoutItem;
	private ImageView avatar;
	private ImageView avatarBorder;
	private FrameLayout avatarLayout;
	private TextView screenName;
	private TextView updateTypeDesc;
	private TextView actionTime;
	/**
	 * String resource id of the update type label, shown by display.
	 */
	private int typeDescId;

	public UpdateItem(View view) {
		super(view);
		layoutItem = (LinearLayout) view.findViewById(R.id.layout_item);
		avatar = (ImageView) view.findViewById(R.id.avatar);
		avatarBorder = (ImageView) view.findViewById(R.id.avatar_round_border);
		avatarLayout = (FrameLayout) view.findViewById(R.id.avatar_layout);
		screenName = (TextView) view.findViewById(R.id.screen_name);
		updateTypeDesc = (TextView) view.findViewById(R.id.update_type_desc);
		actionTime = (TextView) view.findViewById(R.id.action_time);
	}

	/**
	 * Must be called before display, which passes this value to setText as a string resource id.
	 */
	public void setTypeDescId(int typeDescId) {
		this.typeDescId = typeDescId;
	}

	public void display(final int position,
			final MobileUpdateEntry updateEntry, ImageLoader imageLoader,
			ImageDisplayPolicy imageDisplayPolicy) {
		MobileUser actionUser = updateEntry.getActionUser();
		String actionUserScreenName = actionUser.getScreenName();
		// The avatar and name carry the screen name in their tags for click handlers.
		avatarLayout.setTag(actionUserScreenName);
		screenName.setTag(actionUserScreenName);
		// A null screen name shows the anonymous_user string instead.
		screenName.setText(actionUserScreenName == null ? screenName
				.getResources().getString(R.string.anonymous_user)
				: actionUserScreenName);
		actionTime.setText(Utils.calcDisplayTime(updateEntry.getActionTime()));

		updateTypeDesc.setText(typeDescId);
		imageLoader.displayAvatar(actionUser.getImageName(), avatar);

		// The subclass draws its own part only after the shared fields are set.
		displaySpecific(position, updateEntry, imageLoader, imageDisplayPolicy);
	}

	@Override
	public void updateResources(SkinMode skinMode) {
		Utils.updateViewBackgroundResource(layoutItem,
				R.drawable.round_corner_item_single_bg_normal,
				R.drawable.round_corner_item_single_bg_normal_night, skinMode);
		Utils.updateViewBackgroundResource(avatarBorder,
				R.drawable.avatar_round_border,
				R.drawable.avatar_round_border_night, skinMode);
		Utils.updateTextColor(screenName, R.color.color_14, R.color.color_9,
				skinMode);
		Utils.updateTextColor(updateTypeDesc, R.color.color_14,
				R.color.color_9, skinMode);
		Utils.updateTextColor(actionTime, R.color.color_14, R.color.color_9,
				skinMode);

	}

	protected abstract void displaySpecific(int position,
			MobileUpdateEntry updateEntry, ImageLoader imageLoader,
			ImageDisplayPolicy imageDisplayPolicy);
}

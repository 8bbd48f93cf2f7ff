/*
 * Navigation channel entry that extends BaseChannelItem with a pair of drawable ids for the normal
 * and selected states. Five fixed channels are built with their own names and icons, while
 * channels made from a MobileSiteCategory get the default icon pair. equals and hashCode extend
 * the base versions with the two ids.
 */
package com.qualeto.android.model.domain;

import com.qualeto.android.SITE.app_9LWVAff.R;
import com.qualeto.model.domain.mobile.MobileSiteCategory;

public class ChannelItem extends BaseChannelItem {

	/**
	 * The fixed channels pass null for the other two base constructor arguments and carry their
	 * own icon pairs.
	 */
	public static final ChannelItem MAIN = new ChannelItem("首页", R.drawable.ic_main_normal, R.drawable.ic_main_selected);
	public static final ChannelItem TODAY_HOT = new ChannelItem("今日热门", R.drawable.ic_today_hot_normal, R.drawable.ic_today_hot_selected);
	public static final ChannelItem UPDATE = new ChannelItem("动态", R.drawable.ic_update_normal, R.drawable.ic_update_selected);
	public static final ChannelItem NOTIFICATION = new ChannelItem("提醒", R.drawable.ic_notification_normal, R.drawable.ic_notification_selected);
	public static final ChannelItem RECOMMENDATION = new ChannelItem("精彩推荐", R.drawable.ic_recommendation_normal, R.drawable.ic_recommendation_selected);
	private int normalResId;
	private int seletedResId;

	ChannelItem() {
		super();
	}
	
	private ChannelItem(String name, int normalResId, int selectedResId) {
		super(null, name, null);
		this.normalResId = normalResId;
		this.seletedResId = selectedResId;
	}

	public ChannelItem(MobileSiteCategory category) {
		super(category);
		normalResId = R.drawable.default_channel_icon_normal;
		seletedResId = R.drawable.default_channel_icon_selected;
	}

	public int getNormalResId() {
		return normalResId;
	}

	public int getSelectedResId() {
		return seletedResId;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + normalResId;
		result = prime * result + seletedResId;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// This check runs before getClass is called on obj, so the base equals must return false
		// for null.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		ChannelItem other = (ChannelItem) obj;
		if (normalResId != other.normalResId)
			return false;
		if (seletedResId != other.seletedResId)
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Lists only the two drawable ids, not the base fields.
		return "ChannelItem [normalResId=" + normalResId + ", seletedResId="
				+ seletedResId + "]";
	}
}

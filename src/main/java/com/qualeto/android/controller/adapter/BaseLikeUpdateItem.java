/*
 * Shows an update entry in which an article was liked, as an item card with title, thumbnail, site
 * name, creation time, and like and comment counts. The position is tagged on both the info block
 * and the title, and skin changes add the card's own backgrounds and colors to the base ones.
 */
package com.qualeto.android.controller.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.ImageDisplayPolicy;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.TextUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileItem;
import com.qualeto.model.domain.mobile.MobileItemEntry;
import com.qualeto.model.domain.mobile.MobileItemLikeUpdateEntry;
import com.qualeto.model.domain.mobile.MobileUpdateEntry;

public class BaseLikeUpdateItem extends UpdateItem {
	private RelativeLayout itemInfo;
	private TextView title;
	private ImageView contentThumbnail;
	private TextView webSiteName;
	private TextView creationTime;
	private TextView itemNumLikes;
	private TextView numComments;
	
	public BaseLikeUpdateItem(View container) {
		super(container);
		itemInfo = (RelativeLayout) container.findViewById(R.id.item_info);
		title = (TextView) container.findViewById(R.id.title);
		contentThumbnail = (ImageView) container.findViewById(R.id.content_thumbnail);
		webSiteName = (TextView) container.findViewById(R.id.web_site_name);
		creationTime = (TextView) container.findViewById(R.id.creation_time);
		itemNumLikes = (TextView) container.findViewById(R.id.item_num_likes);
		numComments = (TextView) container.findViewById(R.id.num_comments);
		setTypeDescId(R.string.update_item_like_desc);
	}

	@Override
	protected void displaySpecific(int position, MobileUpdateEntry entry, ImageLoader imageLoader, ImageDisplayPolicy policy) {
		MobileItem item = entry.getItem();
		// The position goes on the info block and on the title, so code reading either tag gets
		// the same list index.
		itemInfo.setTag(position);
		title.setText(item.getMetadata());
		title.setTag(position);
		// The thumbnail comes straight from the item's thumbnail URL, and the policy decides how
		// the image is loaded.
		policy.updateImage(imageLoader, contentThumbnail, item.getThumbnailUrl());
		creationTime.setText(Utils.calcDisplayTime(item.getCreationTime()));
		// The entry must be a MobileItemLikeUpdateEntry, or the cast throws ClassCastException.
		// Site name and counts come from its item entry.
		MobileItemLikeUpdateEntry updateEntry = (MobileItemLikeUpdateEntry) entry;
		MobileItemEntry itemEntry = updateEntry.getItemEntry();
		webSiteName.setText(itemEntry.getWebsiteName());
		// Likes pass the login user's liked flag with the count. Comments add user and Weibo
		// comments, e.g. 4 + 1 shows 5, and pass null for the flag.
		TextUtil.setNum(itemNumLikes, itemEntry.getNumUsersLikeIt(), itemEntry.isLikedByLoginUser(), imageLoader.skinMode());
		TextUtil.setNum(numComments, itemEntry.getNumUsersCommentIt() + itemEntry.getNumWeiboCommentIt(), null, imageLoader.skinMode());
	}
	
	@Override
	public void updateResources(SkinMode skinMode) {
		// The base resources are applied first. Then the card background, the text colors and the
		// like and comment icon backgrounds are switched to the pair matching skinMode.
		super.updateResources(skinMode);
		Utils.updateViewBackgroundResource(itemInfo, R.drawable.update_item_title_bg, R.drawable.update_item_title_bg_night, skinMode);
		Utils.updateTextColor(title, R.color.color_14, R.color.color_4, skinMode);
		Utils.updateTextColor(webSiteName, R.color.color_8, R.color.color_9, skinMode);
		Utils.updateTextColor(creationTime, R.color.color_8, R.color.color_9, skinMode);
		Utils.updateTextColor(itemNumLikes, R.color.color_8, R.color.color_9, skinMode);
		Utils.updateTextColor(numComments, R.color.color_8, R.color.color_9, skinMode);
		Utils.updateViewBackgroundResource(itemNumLikes, R.drawable.ic_unliked, R.drawable.ic_unliked_night, skinMode);
		Utils.updateViewBackgroundResource(numComments, R.drawable.ic_comment, R.drawable.ic_comment_night, skinMode);
	}
	
}

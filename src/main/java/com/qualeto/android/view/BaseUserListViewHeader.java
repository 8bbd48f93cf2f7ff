/*
 * A header view for user list screens. It shows the avatar, name, description, optional social
 * links, counts and a follow or settings button. The constructor inflates the layout into itself,
 * looks up every child and applies the initial skin. displayUserInfo fills the views from a
 * UserDetailInfo. updateRelationButton and updateSkins can be called again later to restyle
 * without refilling.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.domain.UserDetailInfo;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.domain.mobile.MobileUserDetail;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class BaseUserListViewHeader extends LinearLayout {

	private ImageView avatar;
	private TextView screenName;
	private TextView description;
	private TextView sinaWeibo;
	private TextView qqWeibo;
	private Button button;
	private TextView numLikes;
	private TextView numFollowings;
	private TextView numFans;
	private TextView followNotificationCount;

	public BaseUserListViewHeader(Context context, SkinMode skinMode) {
		super(context);
		setOrientation(VERTICAL);
		// Inflating with this as root attaches the layout's children directly to the header, so
		// findViewById below searches them.
		LayoutInflater.from(context).inflate(R.layout.user_list_view_header, this);
		avatar = (ImageView) findViewById(R.id.avatar);
		screenName = (TextView) findViewById(R.id.screen_name);
		description = (TextView) findViewById(R.id.description);
		sinaWeibo = (TextView) findViewById(R.id.sina_weibo);
		qqWeibo = (TextView) findViewById(R.id.qq_weibo);
		button = (Button) findViewById(R.id.button);
		numLikes = (TextView) findViewById(R.id.num_likes);
		numFollowings = (TextView) findViewById(R.id.num_followings);
		numFans = (TextView) findViewById(R.id.num_fans);
		followNotificationCount = (TextView) findViewById(R.id.new_fans_notification_count);
		// The skin is applied before any user data is shown.
		updateSkins(skinMode);
	}

	public void displayUserInfo(Context context, ImageLoader imageLoader, UserDetailInfo userDetailInfo,
			boolean isOwnPage) {
		MobileUser user = userDetailInfo.getUser();
		MobileUserDetail userDetail = userDetailInfo.getUserDetail();
		imageLoader.displayAvatar(user.getImageName(), avatar);
		screenName.setText(user.getScreenName());
		// A null description shows as empty text instead of the text left from earlier.
		description.setText(StringUtils.defaultString(user.getDescription()));
		displayWeiboLink(sinaWeibo, MobileSocialConnectApp.SINA, userDetail);
		displayWeiboLink(qqWeibo, MobileSocialConnectApp.QQ, userDetail);
		// The counts are formatted into string resources rather than set as bare numbers.
		numLikes.setText(context.getString(R.string.header_num_likes, userDetail.getNumLikedItems()));
		numFollowings.setText(context.getString(R.string.header_num_followings, userDetail.getNumFollowings()));
		numFans.setText(context.getString(R.string.header_num_fans, userDetail.getNumFans()));
		// The user's own page turns the button into an account-settings entry. Otherwise it
		// reflects the follow state, with a null state counted as not following.
		if (isOwnPage) {
			button.setText(R.string.account_setting);
			button.setBackgroundResource(R.drawable.ic_btn_state_1_bg);
		} else {
			updateRelationButton(Boolean.TRUE.equals(userDetailInfo.getFollowing()));
		}
	}

	private void displayWeiboLink(TextView view, MobileSocialConnectApp app, MobileUserDetail userDetail) {
		Map<MobileSocialConnectApp, String> urls = userDetail.getAppUserUrls();
		// Shown only when a URL exists for this app. The URL goes under user_info_tag and the user
		// name becomes the default tag, so a click handler can read both. When a URL is present,
		// getAppUserNames must not be null.
		if (urls != null && urls.containsKey(app)) {
			view.setTag(R.id.user_info_tag, urls.get(app));
			view.setTag(userDetail.getAppUserNames().get(app));
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
	}

	public void updateRelationButton(boolean following) {
		button.setText(following ? R.string.unfollow : R.string.follow);
		// Following shows an unfollow label on the second background, and not following shows
		// follow on the first.
		button.setBackgroundResource(following ? R.drawable.ic_btn_state_2_bg : R.drawable.ic_btn_state_1_bg);
	}

	public TextView getFollowNotificationCountView() {
		return followNotificationCount;
	}

	public void updateSkins(SkinMode skinMode) {
		// The description uses the same color in both modes.
		Utils.updateViewBackgroundColor(this, R.color.list_bg_color, R.color.color_6, skinMode);
		Utils.updateTextColor(screenName, R.color.color_14, R.color.color_4, skinMode);
		Utils.updateTextColor(description, R.color.color_9, R.color.color_9, skinMode);
		Utils.updateTextColor(numLikes, R.color.color_14, R.color.color_4, skinMode);
		Utils.updateTextColor(numFollowings, R.color.color_14, R.color.color_4, skinMode);
		Utils.updateTextColor(numFans, R.color.color_14, R.color.color_4, skinMode);
	}
}

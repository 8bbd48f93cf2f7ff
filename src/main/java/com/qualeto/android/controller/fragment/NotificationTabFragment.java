/*
 * Hosts a two-tab notification screen: NotificationAggregateFragment in the first tab and
 * PrivateMsgFragment in the second, both added by createTab to a ReusableFragmentTabHost that runs
 * on the child fragment manager. Unread counts come from the application's UnreadNotificationCount
 * and are written into the two tab badges when the activity is created and on each
 * updateNotificationCount call. The same counts decide which tab opens at start and when the
 * fragment is unhidden, and whether reselecting a tab reloads its list. Comment clicks go to one
 * lazily built CommentHandler, whose callbacks update the row of the most recently clicked
 * comment.
 */
package com.qualeto.android.controller.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ReusableFragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_9LWVAff.R;
import com.qualeto.android.config.MainApplication;
import com.qualeto.android.controller.BaseCommentHandler;
import com.qualeto.android.controller.CommentHandler;
import com.qualeto.android.controller.activity.CommentHandlerCreator;
import com.qualeto.android.controller.activity.MainActivity;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.model.domain.UnreadNotificationCount;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.TextUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.OnTabReselectedListener;
import com.qualeto.model.domain.mobile.MobileCommentDetail;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class NotificationTabFragment extends RoboFragment implements
		CommentHandlerCreator, NotificationUpdateCallback {

	/**
	 * Set in onCreateView and cleared in onDestroyView, so onActivityCreated, onHiddenChanged and
	 * getCurrentFragment must only run while the view exists.
	 */
	private ReusableFragmentTabHost tabHost;

	private View indicatorLeftView;

	private View indicatorRightView;

	private TextView numUnreadNotificationView;

	private TextView numUnreadMsgView;

	// 右上角圆点
	@InjectView(R.id.notice)
	private ImageView noticeImage;

	@Inject
	private UserService userService;

	@Inject
	private LoadUserDetailInfoTask loadUserDetailInfoTask;

	@Inject
	private ImageLoader imageLoader;

	private CommentHandler commentHandler;

	private View clickedCommentView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent, so no layout params from the container are applied.
		View view = inflater.inflate(R.layout.fragment_notification, null);

		tabHost = (ReusableFragmentTabHost) view
				.findViewById(android.R.id.tabhost);
		// setup must run before any addTab; tab fragments go into the tabcontent frame through the
		// child fragment manager, which is also where getCurrentFragment looks them up.
		tabHost.setup(getActivity(), getChildFragmentManager(),
				android.R.id.tabcontent);

		indicatorLeftView = inflater.inflate(
				R.layout.notification_tab_indicator_left, tabHost.getTabWidget(), false);
		numUnreadNotificationView = (TextView) indicatorLeftView.findViewById(R.id.notification_count);
		// Tab order matters: notifications become index 0 and private messages index 1, which the
		// reselect listener, onActivityCreated and onHiddenChanged all rely on.
		createTab(getString(R.string.notification), indicatorLeftView, NotificationAggregateFragment.class);

		indicatorRightView = inflater.inflate(
				R.layout.notification_tab_indicator_right, tabHost.getTabWidget(), false);
		numUnreadMsgView = (TextView) indicatorRightView.findViewById(R.id.notification_count);
		createTab(getString(R.string.private_msg), indicatorRightView, PrivateMsgFragment.class);

		// 重复选择Tab后，刷新列表
        tabHost.setOnTabReselectedListener(new OnTabReselectedListener() {
			@Override
			public void onTabReselected(int index) {
				MainApplication application = (MainApplication) getActivity()
						.getApplication();
				UnreadNotificationCount unreadNotificationCount = application
						.getUnreadNotificationCount();

				// A reselected tab reloads only if it has unread items; e.g. reselecting tab 1
				// while getNumMsg() is 0 does nothing. Each cast assumes the current fragment
				// matches the tab index.
				if (index == 0) {
					if (unreadNotificationCount.getNumNotification() > 0) {
						((NotificationAggregateFragment) getCurrentFragment())
								.refreshNotificationList();
					}
				} else if (index == 1) {
					if (unreadNotificationCount.getNumMsg() > 0) {
						((PrivateMsgFragment) getCurrentFragment())
								.updateChatInfoList();
					}
				}
			}
		});

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		MainApplication application = (MainApplication) getActivity()
				.getApplication();
		UnreadNotificationCount unreadNotificationCount = application
				.getUnreadNotificationCount();

		Utils.setViewNum(numUnreadNotificationView, unreadNotificationCount.getNumNotification());
		Utils.setViewNum(numUnreadMsgView, unreadNotificationCount.getNumMsg());

		// 自动 Tab 跳转
		if (unreadNotificationCount.getNumNotification() == 0
				&& unreadNotificationCount.getNumMsg() != 0) {
			// Opens the messages tab only when there are no unread notifications but some unread
			// messages; e.g. 0 notifications and 3 messages opens tab 1, while 2 and 3 stays on
			// tab 0.
			tabHost.setCurrentTab(1);
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		MainActivity mainActivity = (MainActivity) getActivity();

		// Acts only while the channel list's current channel is the notification channel, and it
		// runs for both hiding and showing because hidden is not checked.
		if (mainActivity.getFragment(ChannelListFragment.class).getChannelListAdapter()
				.getCurrentChannel().equals(ChannelItem.NOTIFICATION)) {
			MainApplication application = (MainApplication) getActivity()
					.getApplication();
			UnreadNotificationCount unreadNotificationCount = application
					.getUnreadNotificationCount();

			if (unreadNotificationCount.getUnreadNotificationCount() > 0) {
				int currentTab;
				// Same rule as in onActivityCreated: tab 0 unless notifications are zero and
				// messages are not, but applied only when the total unread count is above zero.
				if (unreadNotificationCount.getNumNotification() != 0
						|| unreadNotificationCount.getNumMsg() == 0)
					currentTab = 0;
				else
					currentTab = 1;
				tabHost.setCurrentTab(currentTab);
			}
		}
	}

	/**
	 * The label serves as both the indicator title and the tab tag, so getCurrentFragment finds a
	 * tab's fragment by this label.
	 */
	private void createTab(String label, View indicatorView, Class<? extends Fragment> clazz) {
		((TextView)indicatorView.findViewById(R.id.title)).setText(label);
		TabSpec tabSpec = tabHost.newTabSpec(label)
				.setIndicator(indicatorView);
		tabHost.addTab(tabSpec, clazz, null);
	}

	public Fragment getCurrentFragment() {
		// The current tab tag is the label given in createTab, which is also the child fragment's
		// tag.
		return getChildFragmentManager().findFragmentByTag(
				tabHost.getCurrentTabTag());
	}

	@Override
	public void updateNotificationCount() {
		MainApplication application = (MainApplication) getActivity()
				.getApplication();
		UnreadNotificationCount unreadNotificationCount = application
				.getUnreadNotificationCount();

		// Besides the two badges, shows or hides the top-right dot from the overall notification
		// count.
		Utils.setVisibilityByCount(noticeImage, unreadNotificationCount.getNotificationCount());
		Utils.setViewNum(numUnreadNotificationView, unreadNotificationCount.getNumNotification());
		Utils.setViewNum(numUnreadMsgView, unreadNotificationCount.getNumMsg());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		tabHost = null;
	}

	@Override
	public void clickOnComment(final View view) {
		MobileCommentDetail mobileCommentDetail = (MobileCommentDetail) view
				.getTag();
		// Views without a MobileCommentDetail tag are ignored.
		if (mobileCommentDetail != null) {
			// Stored in a field so the callback, built only once, acts on the latest clicked view
			// rather than the first.
			clickedCommentView = view;
			if (commentHandler == null) {
				commentHandler = new CommentHandler(getActivity(),
						userService, loadUserDetailInfoTask,
						new BaseCommentHandler.CommentOperationCallback() {
							@Override
							public void onCommentLiked(
									MobileCommentDetail mobileCommentDetail) {
								// The liked flag is flipped first and the count then moves by the
								// new state: 5 likes, not yet liked, becomes liked with 6; if
								// already liked it becomes unliked with 4.
								mobileCommentDetail
										.setLikedByLogin(!mobileCommentDetail
												.isLikedByLogin());
								long likeCount = mobileCommentDetail
										.getLikeCount()
										+ (mobileCommentDetail.isLikedByLogin() ? 1
												: -1);
								mobileCommentDetail.setLikeCount(likeCount);

								// The likes label is found through the clicked view's parent,
								// which must be a LinearLayout.
								TextView commentLike = (TextView) ((LinearLayout) clickedCommentView
										.getParent())
										.findViewById(R.id.comment_likes);
								TextUtil.setNum(
										commentLike,
										likeCount,
										mobileCommentDetail
												.isLikedByLogin(), imageLoader
												.skinMode());
							}

							// A deleted comment's row is hidden by setting its parent to GONE, not
							// removed from any data.
							@Override
							public void onCommentDeleted(String commentId) {
								((LinearLayout) clickedCommentView.getParent())
										.setVisibility(View.GONE);
							}
						});
			}
			commentHandler.clickOnComment(view);
		}
	}
}

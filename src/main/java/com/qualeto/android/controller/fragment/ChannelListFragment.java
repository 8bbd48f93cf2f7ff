/*
 * Shows the side list of channels, built from four fixed entries plus categories fetched from the
 * server, and switches the main activity's content fragment when one is picked. Loading starts
 * only after both onActivityCreated and requestInitChannel have run, in either order. A
 * single-thread executor fetches the categories while a SafeAsyncTask waits up to three seconds
 * for them, falling back to a file cache that each successful fetch rewrites. Once the list is
 * set, the main or notification channel is selected, and a second request decides whether a
 * recommendation entry is inserted. currentFrag holds the fragment on screen and is replaced by
 * each switch.
 */
package com.qualeto.android.controller.fragment;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_9LWVAff.R;
import com.qualeto.android.config.MainApplication;
import com.qualeto.android.controller.activity.LoginActivity;
import com.qualeto.android.controller.activity.MainActivity;
import com.qualeto.android.controller.adapter.ChannelListAdapter;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.model.domain.UnreadNotificationCount;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ProgressingDialog;
import com.qualeto.model.domain.mobile.MobileSiteCategory;
import com.qualeto.model.service.JacksonMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.codehaus.jackson.type.TypeReference;

import roboguice.fragment.RoboListFragment;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;
import roboguice.util.SafeAsyncTask;

public class ChannelListFragment extends RoboListFragment implements
		NotificationUpdateCallback {
	private static final Logger logger = new Logger(ChannelListFragment.class);
	@Inject
	private HttpHelper httpHelper;
	@Inject
	private FileHelper fileHelper;
	@InjectResource(R.string.path_reader_channels_filename)
	private String channelsCacheFilename;
	private ChannelListAdapter channelListAdapter;
	private ScheduledExecutorService executorService;
	@Inject
	private ImageLoader imageLoader;
	@Inject
	private UserService userService;
	@InjectView(R.id.new_fans_notification_count)
	private TextView newFansNotificationCount;
	/**
	 * Set once the list adapter is attached; together with requestInitChannel it gates
	 * loadChannels.
	 */
	private boolean activityReady;
	private boolean requestInitChannel;
	/**
	 * Fragment the activity currently shows; it starts as the reader list and is replaced by
	 * whatever switchFragment returns.
	 */
	private Fragment currentFrag;
	/**
	 * Fetched from the activity on the first click and kept; while it is null, the next switch
	 * reports the fragment as not yet added.
	 */
	private UpdateFragment updateFrag;
	private NotificationTabFragment notificationFrag;
	private RecommendationFragment recommendationFragment;
	private ProgressingDialog loadChannelsDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		channelListAdapter = new ChannelListAdapter(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_channel_list, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setListAdapter(channelListAdapter);

		// The reader list is taken as the starting fragment, so the first switch has a fragment to
		// switch away from.
		currentFrag = ((MainActivity) getActivity())
				.getFragment(ReaderListFragment.class);
		activityReady = true;
		loadChannels();
	}

	/**
	 * Either this or onActivityCreated may come first. The load runs on whichever call finds both
	 * flags set, and calling this again later reloads.
	 */
	public void requestInitChannel() {
		this.requestInitChannel = true;
		loadChannels();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		clickOnItem((ChannelItem) v.getTag());
	}

	/**
	 * A null channel is ignored. Notifications need a logged-in user, so without one the login
	 * screen opens instead. Update, notification and recommendation fragments are cached in
	 * fields, and added is false only on the click that first fetches one. Any other channel maps
	 * to the reader list with added true.
	 */
	public void clickOnItem(ChannelItem channel) {
		if (channel != null) {
			if (ChannelItem.NOTIFICATION.equals(channel)
					&& !userService.isLoggedIn()) {
				LoginActivity.startFrom(getActivity());
			} else {
				boolean added = true;
				Fragment newFrag;
				if (channel.equals(ChannelItem.UPDATE)) {
					if (updateFrag == null) {
						updateFrag = ((MainActivity) getActivity())
								.getFragment(UpdateFragment.class);
						added = false;
					}
					newFrag = updateFrag;
				} else if (channel.equals(ChannelItem.NOTIFICATION)) {
					if (notificationFrag == null) {
						notificationFrag = ((MainActivity) getActivity())
								.getFragment(NotificationTabFragment.class);
						added = false;
					}
					newFrag = notificationFrag;
				} else if (channel.equals(ChannelItem.RECOMMENDATION)) {
					if (recommendationFragment == null) {
						recommendationFragment = ((MainActivity) getActivity())
								.getFragment(RecommendationFragment.class);
						added = false;
					}
					newFrag = recommendationFragment;
				} else {
					newFrag = ((MainActivity) getActivity())
							.getFragment(ReaderListFragment.class);
				}
				// The returned fragment becomes the one to switch away from on the next click.
				currentFrag = ((MainActivity) getActivity()).switchFragment(
						currentFrag, newFrag, channel, added);
			}
		}
	}

	/**
	 * Copies the application's unread counts into the view. The follow count goes to the new-fans
	 * badge, and the total unread count goes to the adapter's notification entry.
	 */
	@Override
	public void updateNotificationCount() {
		UnreadNotificationCount unreadNotificationCount = ((MainApplication) getActivity()
				.getApplication()).getUnreadNotificationCount();
		Utils.setViewNum(newFansNotificationCount,
				unreadNotificationCount.getNumFollowNotification());
		channelListAdapter.setNotificationCount(unreadNotificationCount
				.getUnreadNotificationCount());
	}

	public ChannelListAdapter getChannelListAdapter() {
		return channelListAdapter;
	}

	public Fragment getCurrentFrag() {
		return currentFrag;
	}

	private void loadChannels() {
		if (!activityReady || !requestInitChannel) {
			return;
		}

		// Each load creates a fresh single-thread executor; onDestroy shuts down the one stored
		// last.
		executorService = Executors.newScheduledThreadPool(1);
		final Future<List<ChannelItem>> futureTask = executorService
				.submit(new Callable<List<ChannelItem>>() {
					@Override
					public List<ChannelItem> call() throws Exception {
						// The site id is read from the QUALETO_ID meta-data entry of this
						// application's manifest and is sent as obSiteId.
						String qualetoId = getActivity()
								.getPackageManager()
								.getApplicationInfo(
										getActivity().getPackageName(),
										PackageManager.GET_META_DATA).metaData
								.getString("QUALETO_ID");

						Map<String, Object> httpParams = new HashMap<String, Object>();
						try {
							httpParams.put("obSiteId", qualetoId);
							List<MobileSiteCategory> mobileSiteCategories = httpHelper
									.get("auto/site/categories",
											httpParams,
											new TypeReference<ArrayList<MobileSiteCategory>>() {
											}, "categories");
							List<ChannelItem> result = new ArrayList<ChannelItem>();
							for (MobileSiteCategory msc : mobileSiteCategories) {
								result.add(new ChannelItem(msc));
							}
							// Each successful fetch overwrites the cache that the waiting task
							// falls back on.
							fileHelper.write(result, channelsCacheFilename,
									false);
							return result;
						} catch (HttpHelper.AuthenticationException e) {
							userService.markUserInfoInvalid();
							Utils.reLogin(getActivity());
						} catch (IOException e) {
							logger.w(
									"Fallback to get channels from file cache.",
									e);
							// Wrapping the error makes the future's get throw ExecutionException,
							// so the waiting task marks the request canceled and relies on the
							// cache alone.
							throw new ExecutionException(e);
						}
						return null;
					}
				});
		new SafeAsyncTask<List<ChannelItem>>() {
			@Override
			protected void onPreExecute() throws Exception {
				loadChannelsDialog = new ProgressingDialog(getActivity(),
						R.string.loading_channels);
				loadChannelsDialog.show();
			}

			@Override
			public List<ChannelItem> call() {
				List<ChannelItem> channels = null;
				boolean isRequestCanceled = false;
				try {
					// Waits at most 3000 ms for the network. Interruption or a failed fetch counts
					// as canceled; a timeout does not.
					channels = futureTask.get(3000L, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					isRequestCanceled = true;
					logger.w(e);
				} catch (ExecutionException e) {
					isRequestCanceled = true;
					logger.w(e);
				} catch (TimeoutException e) {
					// request is not canceled in this case
					logger.w(e);
				}
				// Example: a timeout with an empty cache blocks on futureTask.get() with no limit
				// until the fetch ends, while a failed fetch with an empty cache returns the empty
				// cached list.
				if (channels == null) {
					channels = readCachedChannels();
					if (!isRequestCanceled && channels.isEmpty()) {
						try {
							channels = futureTask.get();
						} catch (InterruptedException e) {
							logger.w(e);
						} catch (ExecutionException e) {
							logger.w(e);
						}
					}
				}
				return channels;
			}

			protected void onSuccess(List<ChannelItem> channels)
					throws Exception {
				// The activity may be gone by the time the load ends. A null result shows an error
				// toast and is still passed to updateChannels.
				if (getActivity() != null) {
					if (channels == null) {
						ToastUtil.show(getActivity(),
								R.string.get_channels_error, Toast.LENGTH_SHORT);
					}
					updateChannels(channels);
				}
			};

			protected void onFinally() throws RuntimeException {
				// Runs after success or failure, so the dialog opened in onPreExecute is closed
				// either way.
				loadChannelsDialog.dismiss();
			};
		}.execute();
	}

	/**
	 * A deserialization error is rethrown as an unchecked exception.
	 */
	private List<ChannelItem> readCachedChannels() {
		try {
			return fileHelper
					.read(channelsCacheFilename,
							new TypeReference<ArrayList<ChannelItem>>() {
							});
		} catch (JacksonMapper.JacksonException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Positions 0 to 3 are always main, today hot, update and notification. The fetched channels
	 * follow a null separator only when the result is not empty.
	 */
	private void updateChannels(List<ChannelItem> result) {
		List<ChannelItem> channels = new ArrayList<ChannelItem>();
		channels.add(ChannelItem.MAIN);
		channels.add(ChannelItem.TODAY_HOT);
		channels.add(ChannelItem.UPDATE);
		channels.add(ChannelItem.NOTIFICATION);
		if (!Utils.isEmpty(result)) {
			channels.add(null);
			channels.addAll(result);
		}
		channelListAdapter.setChannels(channels);
		selectChannelByNotificationType();
		// 增加获取是否显示推荐列表的功能
		new SafeAsyncTask<Boolean>() {

			@Override
			public Boolean call() throws Exception {
				return httpHelper.get("promoting/apps/check",
						Collections.<String, Object> emptyMap(), Boolean.class,
						"promoting");
			}

			@Override
			protected void onSuccess(Boolean addRecommend) throws Exception {
				if (addRecommend) {
					// Index 4 places the recommendation right after the notification entry.
					// Example: with three fetched channels the list has 8 entries (4 fixed, null,
					// 3); after this insert it has 9, and the separator moves to index 5.
					channelListAdapter.add(4, ChannelItem.RECOMMENDATION);
				}
			}

			@Override
			protected void onException(Exception e) throws RuntimeException {
				logger.e(e);
			}
		}.execute();
	}

	public void selectChannelByNotificationType() {
		// A notification type from the activity that equals the empty string selects the
		// notification channel; any other value, including null, selects main.
		clickOnItem("".equals(((MainActivity) getActivity())
				.getNotificationType()) ? ChannelItem.NOTIFICATION
				: ChannelItem.MAIN);
	}

	@Override
	public void onDestroy() {

		// Null until the first load has run.
		if (executorService != null) {
			executorService.shutdown();
		}

		// Closes the dialog when the fragment is destroyed while a load is still running.
		if (loadChannelsDialog != null && loadChannelsDialog.isShowing()) {
			loadChannelsDialog.dismiss();
		}

		super.onDestroy();
	}

}

package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.androidquery.util.AQUtility;
import com.google.inject.Inject;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.TrackedRoboSlidingFragmentActivity;
import com.qualeto.android.SITE.app_9LWVAff.R;
import com.qualeto.android.config.MainApplication;
import com.qualeto.android.controller.adapter.ChannelListAdapter;
import com.qualeto.android.controller.fragment.ArticleInfoCreator;
import com.qualeto.android.controller.fragment.ChannelListFragment;
import com.qualeto.android.controller.fragment.NotificationTabFragment;
import com.qualeto.android.controller.fragment.NotificationUpdateCallback;
import com.qualeto.android.controller.fragment.PrivateMsgFragment;
import com.qualeto.android.controller.fragment.ReaderListFragment;
import com.qualeto.android.controller.fragment.UpdateFragment;
import com.qualeto.android.controller.task.AuthenticateTask;
import com.qualeto.android.controller.task.FlushViewRecordsTask;
import com.qualeto.android.controller.task.GetPushConfTask;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.controller.task.SaveReadItemIdsTask;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.model.domain.UnreadNotificationCount;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.model.service.ArticlePageFactory;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.receiver.NetworkStateChangeReceiver;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileItem;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

import roboguice.util.SafeAsyncTask;

public class MainActivity extends TrackedRoboSlidingFragmentActivity implements DataChangeListener {
	private final static Logger logger = new Logger(MainActivity.class);

	private static final String EXTRA_SKIP_COVER = "skipCover";

	private static final String EXTRA_NOTIFICATION_TYPE = "notificationType";

	@Inject
	private ActivityService activityService;

	@Inject
	private UserService userService;

	@Inject
	private LoadUserDetailInfoTask loadUserDetailInfoTask;

	@Inject
	private NetworkStateChangeReceiver networkReceiver;

	@Inject
	private AuthenticateTask authenticateTask;

	@Inject
	private HttpHelper httpHelper;

	@Inject
	private FileHelper fileHelper;

	@Inject
	private ArticlePageFactory articlePageFactory;

	@Inject
	private ImageLoader imageLoader;

	@Inject
	private JacksonMapper jacksonMapper;

	private boolean skipCover;
	private String notificationType;

	private Map<Class<? extends Fragment>, Fragment> activeFragments;

	private ScheduledExecutorService executorService;

	private boolean receiverRegistered;

	private long lastBackInMillis;

	private Toast exitToast;

	private boolean showingArticle;

	private Map<String, LinkedHashSet<String>> readIds;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = Utils.getExtras(savedInstanceState, this);
		if (extras != null) {
			skipCover = extras.getBoolean(EXTRA_SKIP_COVER);
			notificationType = extras.getString(EXTRA_NOTIFICATION_TYPE);
		}
		final boolean authenticated = userService.checkAuthentication();
		// Without skipCover the cover screen opens for request 28; an unauthenticated start
		// finishes here and does not build the main screen.
		if (!skipCover) {
			Intent intent = new Intent(this, CoverActivity.class);
			intent.putExtra("authenticated", authenticated);
			startActivityForResult(intent, 28);
			if (!authenticated) {
				finish();
				return;
			}
		}
		activityService.add(this, false);

		activeFragments = new HashMap<Class<? extends Fragment>, Fragment>();

		// Both container layouts are set before commit, so menu_frame and content_frame exist when
		// the transaction runs.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		setBehindContentView(R.layout.menu_frame);
		ft.replace(R.id.menu_frame, getFragment(ChannelListFragment.class),
				ChannelListFragment.class.getSimpleName());
		setContentView(R.layout.content_frame);
		ft.replace(R.id.content_frame, getFragment(ReaderListFragment.class),
				ReaderListFragment.class.getSimpleName());
		ft.commit();

		SlidingMenu sm = getSlidingMenu();
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow_left);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setFadeDegree(0.35f);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

		// initData runs only once authentication succeeds; a failed attempt closes the activity.
		if (!authenticated) {
			// Cancels any earlier run before reuse; an UnsupportedOperationException from cancel
			// is ignored so execute still runs.
			try {
				authenticateTask.cancel(true);
			} catch (UnsupportedOperationException e) {
			}
			authenticateTask.execute(this,
					new AuthenticateTask.LoadCallback() {
						@Override
						protected void onSuccess() {
							initData();
						}

						@Override
						protected void onException() {
							finish();
						}
					});
		} else {
			initData();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(EXTRA_SKIP_COVER, skipCover);
		outState.putString(EXTRA_NOTIFICATION_TYPE, notificationType);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Stored before the channel list is asked to reselect by notification type.
		notificationType = intent.getStringExtra(EXTRA_NOTIFICATION_TYPE);
		getFragment(ChannelListFragment.class).selectChannelByNotificationType();
		super.onNewIntent(intent);
	}

	@Override
	protected void onResume() {
		ChannelListFragment channelListFrag = getFragment(ChannelListFragment.class);
		ChannelListAdapter adapter = channelListFrag.getChannelListAdapter();
		// Selects MAIN when the adapter has channels but none is current yet.
		if (adapter != null && adapter.getCurrentChannel() == null
				&& adapter.getCount() > 0) {
			channelListFrag.clickOnItem(ChannelItem.MAIN);
		}
		super.onResume();
	}

	/**
	 * Loads read ids in the background, starts polling unread counts, registers the connectivity
	 * receiver and starts the startup tasks.
	 */
	private void initData() {
		new SafeAsyncTask<Void>() {

			@Override
			public Void call() throws Exception {

				readIds = fileHelper
						.read(getString(R.string.path_article_read_ids_filename),
								new TypeReference<Map<String, LinkedHashSet<String>>>() {
								});

				return null;
			}

			@Override
			protected void onException(Exception e) throws RuntimeException {
				// A failed read leaves an empty map, so readIds is assigned on both paths.
				readIds = new HashMap<String, LinkedHashSet<String>>();
				logger.w("Read readIds error", e);
			}

			@Override
			protected void onFinally() throws RuntimeException {
				// Channel initialisation waits until readIds has been assigned, on success or
				// failure.
				getFragment(ChannelListFragment.class).requestInitChannel();
			}
		}.execute();

		// One thread; the first poll runs 10 s after start, later ones 60 s after the previous one
		// ends.
		executorService = Executors.newScheduledThreadPool(1);
		executorService.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				if (userService.isLoggedIn()) {
					try {
						JsonNode rootNode = httpHelper.get(
								"message/notification/unread/count",
								new HashMap<String, Object>());

						UnreadNotificationCount unreadNotificationCount = ((MainApplication)
								getApplication()).getUnreadNotificationCount();
						unreadNotificationCount
								.setNumNotification(jacksonMapper.fromJson(
										rootNode, Integer.class,
										"numNotification"));
						unreadNotificationCount.setNumMsg(jacksonMapper
								.fromJson(rootNode, Integer.class, "numMsg"));
						unreadNotificationCount
								.setNumFollowNotification(jacksonMapper
										.fromJson(rootNode, Integer.class,
												"numFollowNotification"));
						unreadNotificationCount
								.setNumFriendNotification(jacksonMapper
										.fromJson(rootNode, Integer.class,
												"numFriendNotification"));

						// Counts are written on the pool thread; the fragments are refreshed on
						// the UI thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onDataChanged();
							}
						});
					} catch (Exception e) {
						// Network errors are dropped quietly; the next poll tries again.
						if(!(e instanceof HttpHelper.NetworkErrorException)) {
							logger.e(e);
						}
					}
				}
			}
		}, 10L, 60L, TimeUnit.SECONDS);
		registerReceiver(networkReceiver, new IntentFilter(
				"android.net.conn.CONNECTIVITY_CHANGE"));
		// Tracks registration so onDestroy only unregisters when initData ran.
		receiverRegistered = true;
		new FlushViewRecordsTask(this).execute();

		articlePageFactory.prepare();

		new GetPushConfTask(this).execute();
	}

	/**
	 * Returns the fragment now shown. added means newFrag is already in the fragment manager and
	 * only needs showing; otherwise it is added under its simple class name.
	 */
	public Fragment switchFragment(final Fragment oldFrag, Fragment newFrag,
			ChannelItem channel, boolean added) {
		// Reselecting the current channel only closes the menu and keeps oldFrag.
		if (channel.equals(getFragment(ChannelListFragment.class)
				.getChannelListAdapter().getCurrentChannel())) {
			hideMenu();
		} else {
			Fragment currentFrag = oldFrag;
			if (currentFrag != newFrag) {
				FragmentTransaction ft = getSupportFragmentManager()
						.beginTransaction();
				ft.hide(currentFrag);
				if (added) {
					ft.show(newFrag);
				} else {
					ft.add(R.id.content_frame, newFrag, newFrag.getClass()
							.getSimpleName());
				}
				ft.commit();
				getSlidingMenu().showContent();
				currentFrag = newFrag;
			} else {
				hideMenu();
			}
			selectChannel(channel);

			return currentFrag;
		}
		return oldFrag;
	}

	public void hideMenu() {
		if (getSlidingMenu().isMenuShowing()) {
			getSlidingMenu().showContent(true);
		}
	}

	private void selectChannel(ChannelItem channel) {
		ChannelListFragment channelListFrag = getFragment(ChannelListFragment.class);
		if (!channel.equals(channelListFrag.getChannelListAdapter()
				.getCurrentChannel())) {
			ChannelListAdapter adapter = channelListFrag
					.getChannelListAdapter();
			adapter.setCurrentChannel(channel);
			// NOTIFICATION and UPDATE have their own fragments, so the reader list is not reloaded
			// for them; the read-id set may be null for a channel with nothing read yet.
			if (!ChannelItem.NOTIFICATION.equals(channel)
					&& !ChannelItem.UPDATE.equals(channel)) {
				getFragment(ReaderListFragment.class).updateContent(channel,
						readIds.get(channel.getName()));
			}
		}
	}

	public void clickOnMenu(View view) {
		toggle();
	}

	public void clickOnUpdateType(View view) {
		getFragment(UpdateFragment.class).showUpdateTypePopup();
	}

	public void clickOnMine(View view) {
		if (userService.isLoggedIn()) {
			UserActivity.startFrom(this, userService.getLoginUserInfo()
					.getUser().getScreenName());
		} else {
			LoginActivity.startFrom(this);
		}

	}

	public void clickOnSettings(View view) {
		startActivityForResult(new Intent(this, SettingsActivity.class),
				40);
	}

	public void showArticleFromNotification(View view) {
		startActivity(ArticleActivity.createDefaultIntent(this,
				new ArticleInfo((MobileItem) view.getTag())));
	}

	public void showReceiverSelectionPage(View view) {
		Intent intent = new Intent(this, PrivateMsgReceiverListActivity.class);
		startActivityForResult(intent, 37);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Both down and up of BACK are consumed; only the up acts. A second up within 2000 ms
		// clears the activity stack, otherwise the exit toast shows and the time restarts.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				if (lastBackInMillis + 2000 > System.currentTimeMillis()) {
					exitToast.cancel();
					activityService.clearActivityStack();
				} else {
					lastBackInMillis = System.currentTimeMillis();
					if (exitToast == null) {
						exitToast = ToastUtil.show(this, R.string.exit_msg,
								Toast.LENGTH_SHORT);
					} else {
						exitToast.show();
					}
				}
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// The cover screen returned OK, so this activity closes.
			case 28:
				finish();
				break;
			// Article screen returned. showingArticle is cleared only on RESULT_OK.
			case 35:
				showingArticle = false;
				if (Utils
						.isBitOn(data.getFlags(),
								BaseArticleActivity.FLAG_READ_ARTICLE)) {
					String itemId = data
							.getStringExtra("itemId");
					getFragment(ReaderListFragment.class).addReadItemId(itemId);
					ChannelItem currentChannel = getFragment(
							ChannelListFragment.class).getChannelListAdapter()
							.getCurrentChannel();
					if (currentChannel != null) {
						// Read ids are kept per channel name in insertion order; a set is created
						// on first use.
						LinkedHashSet<String> channelReadIds = readIds
								.get(currentChannel.getName());
						if (channelReadIds == null) {
							channelReadIds = new LinkedHashSet<String>();
							readIds.put(currentChannel.getName(),
									channelReadIds);
						}
						channelReadIds.add(itemId);
					}
				}
				break;
			case 37: {
				PrivateMsgFragment frag = (PrivateMsgFragment) getFragment(
						NotificationTabFragment.class).getCurrentFragment();
				frag.updateChatInfoList();
				break;
			}
			// After settings, an UPDATE or NOTIFICATION channel is left for MAIN before counts are
			// refreshed.
			case 40:
				ChannelListFragment channelListFrag = getFragment(ChannelListFragment.class);
				ChannelItem channel = channelListFrag.getChannelListAdapter()
						.getCurrentChannel();
				if (ChannelItem.UPDATE.equals(channel)
						|| ChannelItem.NOTIFICATION.equals(channel)) {
					channelListFrag.clickOnItem(ChannelItem.MAIN);
				}
				onDataChanged();
				break;
			case 59:
				onDataChanged();
				break;
			default:
				break;
			}
		}
	}

	public Map<String, LinkedHashSet<String>> getArticleReadIds() {
		return readIds;
	}

	@Override
	public void onDataChanged() {
		// Every cached fragment must implement NotificationUpdateCallback or the cast throws.
		for (Fragment frag : activeFragments.values()) {
			((NotificationUpdateCallback) frag).updateNotificationCount();
		}
	}

	/**
	 * Looks in the cache, then the fragment manager by simple class name (the tag used when
	 * adding), then creates one with the no-arg constructor. A new instance is cached before it is
	 * added to any transaction.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Fragment> T getFragment(Class<T> clazz) {
		T frag = (T) activeFragments.get(clazz);
		if (frag == null) {
			frag = (T) getSupportFragmentManager().findFragmentByTag(
					clazz.getSimpleName());
			if (frag != null) {
				activeFragments.put(clazz, frag);
			} else {
				try {
					frag = clazz.newInstance();
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				} catch (InstantiationException e) {
					throw new RuntimeException(e);
				}
				activeFragments.put(clazz, frag);
			}
		}

		return frag;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// executorService, the receiver and activeFragments may be unset when onCreate finished
		// early.
		if (executorService != null) {
			executorService.shutdown();
		}
		if(userService.isUserInfoInvalid()) {
			userService.logoutAndClean();
		}
		if (receiverRegistered) {
			unregisterReceiver(networkReceiver);
			receiverRegistered = false;
		}
		if (activeFragments != null) {
			activeFragments.clear();
		}

		articlePageFactory.destroy();

		loadUserDetailInfoTask.clearCache();

        new SaveReadItemIdsTask(this, fileHelper).execute(readIds);

        // Once the AQuery cache passes the first size it is trimmed toward the second.
        AQUtility.cleanCacheAsync(this, 30000000, 20000000);
    }

	public void viewFullArticle(View view) {
		// Guards against opening a second article while one is being launched.
		if (!showingArticle) {
			showingArticle = true;
			Fragment frag = getFragment(ChannelListFragment.class)
					.getCurrentFrag();
			// The view tag must hold the Integer item index, and the current fragment must
			// implement ArticleInfoCreator.
			int index = (Integer) view.getTag();
			ArticleInfo articleInfo = ((ArticleInfoCreator) frag)
					.createArticleInfo(index);
			// The page starts loading before the article activity is launched.
			articlePageFactory.get().load(articleInfo);
			Intent intent = ArticleActivity.createDefaultIntent(this,
					articleInfo);
			intent.putExtra("index", index);
			startActivityForResult(intent, 35);
		}
	}

	public static void startFrom(Context from) {
		Intent intent = new Intent(from, MainActivity.class);
		// Clears activities above an existing instance and skips the cover screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(MainActivity.EXTRA_SKIP_COVER, true);
		from.startActivity(intent);
	}

	public void clickOnUser(View view) {
		String userScreenname = (String) view.getTag();
		if (userScreenname != null) {
			UserActivity.startFrom(this, userScreenname);
		}
	}

	public void clickOnComment(View view) {
		// The current fragment must implement CommentHandlerCreator.
		Fragment frag = getFragment(ChannelListFragment.class).getCurrentFrag();
		((CommentHandlerCreator) frag).clickOnComment(view);
	}

	public String getNotificationType() {
		return notificationType;
	}
}

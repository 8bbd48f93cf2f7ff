/*
 * Shows the user's notification settings, loads them from the server, and posts each change back.
 * onCreate binds the views, reads the display-name arrays, creates one reusable save task for
 * notify preferences and one for push options, hides sections by login state, then starts the load
 * task. When the load succeeds, its success handler fills the widgets and attaches the change
 * listeners. Each save posts the complete current state rather than only the field that changed,
 * so both save tasks depend on the shared view fields and on notifyPreference. Subclasses supply
 * the top bar and can override the two push-news hooks.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.controller.task.QualetoAsyncTask;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.RadioSelectionDialog;
import com.qualeto.android.view.RadioSelectionDialog.EnumConverter;
import com.qualeto.android.view.SettingCheckBox;
import com.qualeto.model.domain.mobile.MobileEmailFrequency;
import com.qualeto.model.domain.mobile.MobileNotifyPreference;
import com.qualeto.model.domain.mobile.MobileNotifyRangeOption;
import com.qualeto.model.domain.mobile.MobilePushOptions;
import com.qualeto.model.service.JacksonMapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Abstract base for notification-setting screens; it is concrete apart from initTopBar and the
 * overridable push-news hooks.
 */
public abstract class BaseNotificationSettingActivity extends
		TrackedRoboActivity {
	@Inject
	private HttpHelper httpHelper;
	@Inject
	private JacksonMapper jacksonMapper;
	@Inject
	protected UserService userService;

	/**
	 * Each task is created once in onCreate and started again on every change; its overridden
	 * execute cancels the earlier run before starting the next.
	 */
	protected SetNotifyPreferenceTask setNotifyPreferenceTask;
	protected SetPushOptionsTask setPushOptionsTask;

	/**
	 * Indexed by MobileNotifyRangeOption ordinal, so the order of the string array must match the
	 * enum's declaration order, or the rows show the wrong label.
	 */
	private String[] notifyRangeOptionDisplayName;

	// email
	protected SettingCheckBox emailFollow;
	protected LinearLayout layoutSendFrequency;
	protected TextView emailFollowFrequency;
	protected SettingCheckBox emailPrivateMsg;
	protected SettingCheckBox emailAt;

	// notify
	protected TextView notifyItemLike;
	protected TextView notifyComment;
	protected TextView notifyCommentLike;

	// push notification
	protected SettingCheckBox pushNotificationNews;
	protected SettingCheckBox pushNotificationPrivateMsg;
	protected SettingCheckBox pushNotificationFollowing;
	protected SettingCheckBox pushNotificationAt;
	protected SettingCheckBox pushNotificationCommentLiked;
	protected SettingCheckBox pushNotificationFriendJoin;

	/**
	 * Stays null until the load succeeds, and stays null for good when no user is logged in;
	 * updateSetting refuses to open dialogs while it is null.
	 */
	protected MobileNotifyPreference notifyPreference;

	/**
	 * Indexed by MobileEmailFrequency ordinal, in the same way as the range-option names.
	 */
	private String[] emailFollowFrequencyDisplayName;	
	/**
	 * Filled by the load task for every user; isPushImportantNews reads it, so it must not be
	 * called before the load succeeds.
	 */
	private MobilePushOptions pushOptions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initViews, because findViewById finds nothing without it.
		setContentView(R.layout.activity_notification_setting);
		
		initViews();
		Resources r = getResources();
		emailFollowFrequencyDisplayName = r
				.getStringArray(R.array.email_follow_frequency);
		
		notifyRangeOptionDisplayName = r
				.getStringArray(R.array.notify_range_option);
		
		// Both tasks must exist before any listener fires, since the listeners call execute on
		// them directly.
		setNotifyPreferenceTask = new SetNotifyPreferenceTask(this);
		setPushOptionsTask = new SetPushOptionsTask(this);

		initTopBar();
		
		// A logged-out user keeps only the important-news push toggle visible, so that toggle
		// takes the single-item rounded background instead of its grouped one.
		if(!userService.isLoggedIn()){
			findViewById(R.id.email_notification).setVisibility(View.GONE);
			findViewById(R.id.notification_app).setVisibility(View.GONE);
			findViewById(R.id.push_setting_layout).setVisibility(View.GONE);
			pushNotificationNews.setBackgroundResource(R.drawable.round_corner_item_single_bg);
		}
		else if (userService.getLoginUserInfo().isForeignUser()) {
			findViewById(R.id.email_notification).setVisibility(View.GONE);
		}
		
		// The load starts last, after the views, arrays and save tasks are ready, because its
		// success handler uses all of them.
		new LoadNotifyPreferenceTask(this).execute();
	}
	
	private void initViews() {
		pushNotificationNews = (SettingCheckBox) findViewById(R.id.push_notification_news);
		pushNotificationPrivateMsg = (SettingCheckBox) findViewById(R.id.push_notification_private_msg);
		pushNotificationFollowing = (SettingCheckBox) findViewById(R.id.push_notification_following);
		pushNotificationAt = (SettingCheckBox) findViewById(R.id.push_notification_at);
		pushNotificationCommentLiked = (SettingCheckBox) findViewById(R.id.push_notification_comment_liked);
		pushNotificationFriendJoin = (SettingCheckBox) findViewById(R.id.push_notification_friend_join);
		
		emailFollow = (SettingCheckBox) findViewById(R.id.follow_me);
		layoutSendFrequency =  (LinearLayout) findViewById(R.id.layout_send_frequency);
		emailPrivateMsg = (SettingCheckBox) findViewById(R.id.message_me);
		emailAt = (SettingCheckBox) findViewById(R.id.at_me);
		emailFollowFrequency = (TextView) findViewById(R.id.email_follow_frequency);
		notifyItemLike = (TextView) findViewById(R.id.notify_item_like);
		notifyComment = (TextView) findViewById(R.id.notify_comment);
		notifyCommentLike = (TextView) findViewById(R.id.notify_comment_like);
	}

	/**
	 * Picks a radio dialog by view id, preselects the current enum value, and on selection stores
	 * the value, sets the row text by ordinal, and saves. The emailFollow listener also calls it
	 * with layoutSendFrequency to open the frequency dialog.
	 */
	public void updateSetting(View v) {
		if (notifyPreference == null) {
			ToastUtil.show(getApplicationContext(),
					R.string.toast_please_wait_util_settings_loaded,
					Toast.LENGTH_SHORT);
			return;
		}
		// library resource ids are not constant, so no switch here
		int id = v.getId();
		// An unmatched id falls through every branch, so nothing happens.
		if (id == R.id.layout_send_frequency) {
			new RadioSelectionDialog<MobileEmailFrequency>(
					this,
					getString(R.string.send_frequency),
					Arrays.asList(emailFollowFrequencyDisplayName),
					notifyPreference.getEmailFollowFrequency(),
					new EnumConverter<MobileEmailFrequency>(
							MobileEmailFrequency.class), this.imageLoader.skinMode()) {
				@Override
				protected void onSelected(MobileEmailFrequency o) {
					notifyPreference.setEmailFollowFrequency(o);
					emailFollowFrequency
							.setText(emailFollowFrequencyDisplayName[o
									.ordinal()]);
					setNotifyPreferenceTask.execute();
				}
			}.show();
		} else if (id == R.id.item_like_notify) {
			new RadioSelectionDialog<MobileNotifyRangeOption>(
					this,
					getString(R.string.someone_like_my_article),
					Arrays.asList(notifyRangeOptionDisplayName),
					notifyPreference.getNotifyItemLike(),
					new EnumConverter<MobileNotifyRangeOption>(
							MobileNotifyRangeOption.class), this.imageLoader.skinMode()) {
				@Override
				protected void onSelected(MobileNotifyRangeOption o) {
					notifyPreference.setNotifyItemLike(o);
					notifyItemLike
							.setText(notifyRangeOptionDisplayName[o.ordinal()]);
					setNotifyPreferenceTask.execute();
				}
			}.show();
		} else if (id == R.id.comment_notify) {
			new RadioSelectionDialog<MobileNotifyRangeOption>(
					this,
					getString(R.string.someone_comment_my_article),
					Arrays.asList(notifyRangeOptionDisplayName),
					notifyPreference.getNotifyComment(),
					new EnumConverter<MobileNotifyRangeOption>(
							MobileNotifyRangeOption.class), this.imageLoader.skinMode()) {
				@Override
				protected void onSelected(MobileNotifyRangeOption o) {
					notifyPreference.setNotifyComment(o);
					notifyComment
							.setText(notifyRangeOptionDisplayName[o.ordinal()]);
					setNotifyPreferenceTask.execute();
				}
			}.show();
		} else if (id == R.id.comment_liked_notify) {
			new RadioSelectionDialog<MobileNotifyRangeOption>(
					this,
					getString(R.string.someone_like_my_comment),
					Arrays.asList(notifyRangeOptionDisplayName),
					notifyPreference.getNotifyCommentLike(),
					new EnumConverter<MobileNotifyRangeOption>(
							MobileNotifyRangeOption.class), this.imageLoader.skinMode()) {
				@Override
				protected void onSelected(MobileNotifyRangeOption o) {
					notifyPreference.setNotifyCommentLike(o);
					notifyCommentLike
							.setText(notifyRangeOptionDisplayName[o.ordinal()]);
					setNotifyPreferenceTask.execute();
					// Choosing NONE for comment likes also clears the matching push toggle and
					// saves push options, so the push setting never stays on while the in-app
					// option is off.
					if(o == MobileNotifyRangeOption.NONE && pushNotificationCommentLiked.isChecked()) {
						pushNotificationCommentLiked.setChecked(false);
						setPushOptionsTask.execute();
					}
				}
			}.show();
		}
	}
	
	/**
	 * Fetches the notify preference, only when logged in, and the push options. Its success
	 * handler then fills the widgets and wires the listeners.
	 */
	private class LoadNotifyPreferenceTask extends
			ProgressAsyncTask<Void> {
		protected LoadNotifyPreferenceTask(Context context) {
			super(context);
		}

		@Override
		public Void call() throws Exception {
			// When no user is logged in, notifyPreference stays null, so the email and notify
			// block in onSuccess is skipped.
			if(userService.isLoggedIn()) {
				notifyPreference = httpHelper.get("setting/notify", Collections
						.<String, Object> emptyMap(),
						MobileNotifyPreference.class, "notifyPref");				
			}
			
			pushOptions = httpHelper.get("setting/push", Collections
					.<String, Object> emptyMap(),
					MobilePushOptions.class, "pushOptions");
			return null;
		}

		@Override
		protected void onSuccess(Void t) throws Exception {
			if(notifyPreference != null) {
	            // Checking the box resets the frequency to AT_ONCE, shows its row, and opens the
	            // frequency dialog; unchecking hides the row. Either way the change is saved right
	            // away, so checking it and then choosing a frequency saves twice.
	            emailFollow.setOnCheckedChangeListener(new OnCheckedChangeListener() {
	                
	                @Override
	                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	                    if (isChecked) {
	                        layoutSendFrequency.setVisibility(View.VISIBLE);
	                        Utils.updateViewBackgroundResource(emailFollow, R.drawable.round_corner_item_above_bg, R.drawable.round_corner_item_above_bg_night, imageLoader.skinMode());
	                        notifyPreference.setEmailFollowFrequency(MobileEmailFrequency.AT_ONCE);
	                        emailFollowFrequency.setText(emailFollowFrequencyDisplayName[MobileEmailFrequency.AT_ONCE.ordinal()]);
	                        updateSetting(layoutSendFrequency);
	                    }
	                    else {
	                        layoutSendFrequency.setVisibility(View.GONE);
	                        Utils.updateViewBackgroundResource(emailFollow, R.drawable.round_corner_item_single_bg, R.drawable.round_corner_item_single_bg_night, imageLoader.skinMode());
	                    }
	                    setNotifyPreferenceTask.execute();
	                }
	            });
	            
				// NEVER is the only value that means off. For example, a loaded frequency of NEVER
				// leaves the box unchecked and the frequency text unset, while any other value
				// checks the box and shows that value's label.
				boolean notSend = notifyPreference.getEmailFollowFrequency() == MobileEmailFrequency.NEVER;				
				emailFollow.setChecked(!notSend);
				if (!notSend) {
					emailFollowFrequency
							.setText(emailFollowFrequencyDisplayName[notifyPreference
									.getEmailFollowFrequency().ordinal()]);
				}

				emailPrivateMsg.setChecked((notifyPreference
						.isEmailPrivateMsg()));
				emailAt.setChecked((notifyPreference.isEmailAt()));

				// Attached after the initial setChecked calls, so filling these two boxes from the
				// loaded data does not start a save.
				OnCheckedChangeListener l = new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						setNotifyPreferenceTask.execute();
					}
				};

				emailPrivateMsg.setOnCheckedChangeListener(l);
				emailAt.setOnCheckedChangeListener(l);

				// Each range option's ordinal selects its label; a value outside the array's
				// length would throw.
				notifyItemLike
						.setText(notifyRangeOptionDisplayName[notifyPreference
								.getNotifyItemLike().ordinal()]);
				notifyComment
						.setText(notifyRangeOptionDisplayName[notifyPreference
								.getNotifyComment().ordinal()]);
				notifyCommentLike
						.setText(notifyRangeOptionDisplayName[notifyPreference
								.getNotifyCommentLike().ordinal()]);
			}
            
            // Goes through the overridable hook instead of reading pushOptions directly, so
            // subclasses can change what the toggle shows.
            pushNotificationNews.setChecked(isPushImportantNews());
            pushNotificationPrivateMsg.setChecked((pushOptions.isPushNewPrivateMsg()));
            pushNotificationFollowing.setChecked((pushOptions.isPushNewFollowing()));
            pushNotificationAt.setChecked((pushOptions.isPushAt()));
            pushNotificationCommentLiked.setChecked((pushOptions.isPushCommentLiked()));
            pushNotificationFriendJoin.setChecked((pushOptions.isPushFriendJoin()));
            
            // One listener serves all six push boxes, and any toggle posts the state of all six.
            // It is attached after they are filled, so the loaded values do not trigger saves.
            OnCheckedChangeListener l = new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked) {
                    setPushOptionsTask.execute();
                }
            };

            for(SettingCheckBox cb : Arrays.asList(pushNotificationNews,
                    pushNotificationPrivateMsg,
                    pushNotificationFollowing,
                    pushNotificationAt,
                    pushNotificationCommentLiked,
                    pushNotificationFriendJoin)) {
                cb.setOnCheckedChangeListener(l);                
            }
		}

		/**
		 * On a load failure the user sees a toast and the widgets keep their layout defaults.
		 * notifyPreference stays null, so updateSetting keeps refusing.
		 */
		@Override
		protected void processOwnException(Exception e)
				throws RuntimeException {
			ToastUtil.show(context, R.string.toast_load_error,
					Toast.LENGTH_SHORT);
		}
	}
	
	/**
	 * Hook for the pushImportantNews value that is sent; by default it sends the checkbox state
	 * unchanged.
	 */
	protected boolean getSyncPushImportantNews(boolean isChecked) {
	    return isChecked;
	}
	
	/**
	 * Hook for the initial state of the news toggle; by default it reads the loaded push options.
	 */
	protected boolean isPushImportantNews() {
	    return pushOptions.isPushImportantNews();
	}

	/**
	 * Posts all six push flags, taken from the checkboxes at the moment call runs, and returns the
	 * response's success field.
	 */
	protected class SetPushOptionsTask extends QualetoAsyncTask<Boolean> {
        protected SetPushOptionsTask(Context context) {
            super(context);
        }

        @Override
        public Boolean call() throws Exception {
            Map<String, Object> params = new HashMap<String, Object>();
            // The news flag goes through getSyncPushImportantNews, so a subclass can send a value
            // different from the checkbox state.
            params.put("pushImportantNews",
                    getSyncPushImportantNews(pushNotificationNews.isChecked()));
            params.put("pushNewPrivateMsg", pushNotificationPrivateMsg.isChecked());
            params.put("pushNewFollowing", pushNotificationFollowing.isChecked());
            params.put("pushAt", pushNotificationAt.isChecked());
            params.put("pushCommentLiked", pushNotificationCommentLiked.isChecked());
            params.put("pushFriendJoin", pushNotificationFriendJoin.isChecked());
            
            String content = httpHelper.postAsString("setting/push",
                            params);
            return jacksonMapper.fromJson(content, Boolean.class,
                    "success");
        }

        @Override
        protected void onSuccess(Boolean success) throws Exception {
            // A false result and an exception both show the same save-error toast; the checkboxes
            // are not rolled back in either case.
            if (!success) {
                ToastUtil.show(context, R.string.toast_save_error,
                        Toast.LENGTH_SHORT);
            }
        }

        @Override
        protected void processOwnException(Exception e)
                throws RuntimeException {
            ToastUtil.show(context, R.string.toast_save_error,
                    Toast.LENGTH_SHORT);
        }

        /**
         * Cancels the earlier run, passing false, before starting again. A task that throws
         * UnsupportedOperationException from cancel is tolerated, and the new run still starts.
         */
        @Override
        public void execute() {
            try {
                cancel(false);
            } catch (UnsupportedOperationException e) {
                // cancelling is not supported by every task implementation
            }
            super.execute();
        }
    }
	
	/**
	 * Posts the whole notify preference. The enum fields come from notifyPreference, and the email
	 * flags come from the checkboxes.
	 */
	protected class SetNotifyPreferenceTask extends QualetoAsyncTask<Boolean> {
		protected SetNotifyPreferenceTask(Context context) {
			super(context);
		}

		@Override
		public Boolean call() throws Exception {
			// The shared email listener only starts this task and never updates the model, so the
			// two checkbox states are copied in here before the post.
			notifyPreference.setEmailPrivateMsg((emailPrivateMsg.isChecked()));
			notifyPreference.setEmailAt((emailAt.isChecked()));
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("notifyItemLike", notifyPreference.getNotifyItemLike());
			params.put("notifyComment", notifyPreference.getNotifyComment());
			params.put("notifyCommentLike", notifyPreference
					.getNotifyCommentLike());
			params.put("emailFollowFrequency", notifyPreference
					.getEmailFollowFrequency());
			// emailFollow is sent from the checkbox itself, next to the stored frequency, because
			// the preference object holds no separate follow flag.
			params.put("emailFollow", emailFollow.isChecked());
			params.put("emailPrivateMsg", notifyPreference.isEmailPrivateMsg());
			params.put("emailAt", notifyPreference.isEmailAt());
			String content = httpHelper.postAsString("setting/notify",
					params);
			return jacksonMapper
					.fromJson(
							content,
							Boolean.class, "success");
		}

		@Override
		protected void onSuccess(Boolean success) throws Exception {
			if (!success) {
				ToastUtil.show(context, R.string.toast_save_error,
						Toast.LENGTH_SHORT);
			}
		}

		@Override
		protected void processOwnException(Exception e)
				throws RuntimeException {
			ToastUtil.show(context, R.string.toast_save_error,
					Toast.LENGTH_SHORT);
		}

		@Override
		public void execute() {
		    try {
                // Unlike the push task, this one passes true to cancel; an unsupported cancel is
                // ignored here too.
                cancel(true);
            } catch (UnsupportedOperationException e) {
                // cancelling is not supported by every task implementation
            }
			super.execute();
		}
	}
	
	/**
	 * Called from onCreate after the save tasks exist and before the sections are hidden by login
	 * state.
	 */
	protected abstract void initTopBar();
}

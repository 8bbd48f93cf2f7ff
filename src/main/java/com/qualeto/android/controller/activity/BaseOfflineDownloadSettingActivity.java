/*
 * Runs an offline-download settings screen where the user picks a download mode, turns a daily
 * timed download on or off with a chosen time, and selects up to MAX_DOWNLOAD_CHANNEL channels,
 * saving each choice to preferences. A background task loads the saved per-channel map and the
 * channel list, then hands the list to the subclass, which builds rows through addItem. Timed
 * downloads are scheduled with AlarmManager using a PendingIntent that
 * GetOfflineDownloadIntentTask builds off the UI thread. The shouldSetAlarm flag defers scheduling
 * until the channel map is loaded, or until finish(). Subclasses supply the channel type, the row
 * layout, the conversion from channel to ProcessItem and the service intent.
 */
package com.qualeto.android.controller.activity;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.controller.task.QualetoAsyncTask;
import com.qualeto.android.model.domain.OfflineDownloadMode;
import com.qualeto.android.model.domain.ProcessItem;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.RadioSelectionDialog;
import com.qualeto.android.view.SettingCheckBox;
import com.qualeto.model.domain.mobile.IdModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

public abstract class BaseOfflineDownloadSettingActivity<T extends IdModel> extends TrackedRoboFragmentActivity {
	public static final String DOWNLOAD_MODE = "offline_download_mode";
	private static final String TIMING_DOWNLOAD = "offline_download_timing_download";
	private static final String DOWNLOAD_TIME = "offline_download_time";
	public static final String DOWNLOAD_CHANNEL_STATE = "offline_download_channel_state";
	/**
	 * Cap on checked channels, enforced in addItem, in the row listener and when enabling all.
	 */
	public static final int MAX_DOWNLOAD_CHANNEL = 30;

	/**
	 * Stays null until the background load finishes; the timing toggle, launchOrCloseAll and the
	 * time dialog all treat null as "not loaded yet".
	 */
	private Map<ProcessItem, Boolean> processItemToDownloadState;
	@Inject
	private AlarmManager alarmManager;
	/**
	 * Set when a change needs the alarm rebuilt; setDownloadAlarm clears it. Volatile because it
	 * is also set from the time dialog and read in task callbacks.
	 */
	private volatile boolean shouldSetAlarm;
	private String[] offlineDownloadModes;
	/**
	 * Number of channel rows currently checked, kept in step by addItem and the row listener.
	 */
	private int checkedCount;

	private SettingCheckBox timingDownload;
	private LinearLayout downloadTimeLayout;
	private TextView downloadTime;
	@Inject
	private FileHelper fileHelper;
	private LinearLayout channelList;
	private TextView offlineDownloadModeDesc;
	private OnCheckedChangeListener onCheckedChangeListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offline_download_setting);

		offlineDownloadModes = getResources().getStringArray(R.array.offline_donwload_modes);
		offlineDownloadModeDesc = (TextView) findViewById(R.id.offline_download_mode_desc);
		timingDownload = (SettingCheckBox) findViewById(R.id.timing_download);
		downloadTimeLayout = (LinearLayout) findViewById(R.id.download_time_layout);
		downloadTime = (TextView) findViewById(R.id.download_time);
		channelList = (LinearLayout) findViewById(R.id.channel_list);
		initTopBar();
		// The saved enum's ordinal indexes the string array, so the array order must match the
		// OfflineDownloadMode order.
		offlineDownloadModeDesc.setText(offlineDownloadModes[prefHelper.get(OfflineDownloadMode.class, DOWNLOAD_MODE,
				OfflineDownloadMode.DOWNLOAD_ALL).ordinal()]);
		timingDownload.setChecked(prefHelper.get(boolean.class, TIMING_DOWNLOAD, false));
		// When timing is on, the time row shows beneath the toggle, so the toggle takes the
		// top-rounded background; otherwise the row is hidden and the toggle becomes a single
		// rounded item.
		if (timingDownload.isChecked()) {
			Utils.updateViewBackgroundResource(timingDownload, R.drawable.round_corner_item_above_bg,
					R.drawable.round_corner_item_above_bg_night, imageLoader.skinMode());
		} else {
			hideDownloadTimeLayout();
		}

		Utils.updateViewBackgroundResource(downloadTimeLayout, R.drawable.round_corner_item_below_bg,
				R.drawable.round_corner_item_below_bg_night, imageLoader.skinMode());
		// With no saved time, the current time is used; setDownloadTime also saves it, so the
		// first visit stores that value.
		setDownloadTime(prefHelper.get(long.class, DOWNLOAD_TIME, Utils.now().getTime()));
		timingDownload.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Before the channel map loads, the change is reverted, so timing cannot be
				// switched until the alarm intent can be built.
				if (processItemToDownloadState == null) {
					buttonView.toggle();
				} else {
					prefHelper.save(isChecked, TIMING_DOWNLOAD);
					if (isChecked) {
						downloadTimeLayout.setVisibility(View.VISIBLE);
						timingDownload.setBackgroundResource(imageLoader.isDayMode() ? R.drawable.round_corner_item_above_bg
								: R.drawable.round_corner_item_above_bg_night);
						showDownloadTimeDialog(downloadTimeLayout);
					} else {
						hideDownloadTimeLayout();
						// Builds a PendingIntent with the same request code and service intent
						// used for scheduling, so AlarmManager matches and cancels the existing
						// alarm.
						new GetOfflineDownloadIntentTask(BaseOfflineDownloadSettingActivity.this) {
							@Override
							protected void onSuccess(PendingIntent intent) throws Exception {
								alarmManager.cancel(intent);
							}
						}.execute();
						// Drops any pending reschedule so finish() does not re-arm the alarm just
						// cancelled.
						shouldSetAlarm = false;
					}
				}
			}
		});

		onCheckedChangeListener = new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// Example: with 30 rows already checked, checking a 31st reverts it and shows
					// a toast, and the count stays 30.
					if (checkedCount >= MAX_DOWNLOAD_CHANNEL) {
						buttonView.toggle();
						ToastUtil.show(BaseOfflineDownloadSettingActivity.this,
								R.string.offline_download_channel_count_exceed, Toast.LENGTH_SHORT);
						return;
					} else {
						checkedCount++;
					}
				} else {
					checkedCount--;
				}
				// The tag is the ProcessItem attached in addItem.
				processItemToDownloadState.put((ProcessItem) buttonView.getTag(), isChecked);
				saveDownloadSubscriptionState();
			}
		};

		new ProgressAsyncTask<List<T>>(this) {

			@Override
			public List<T> call() throws Exception {
				// Runs off the UI thread and falls back to an empty map; the field becomes
				// non-null here, which unlocks the timing toggle and the enable/disable buttons.
				processItemToDownloadState = prefHelper.get(new TypeReference<Map<ProcessItem, Boolean>>() {
				}, DOWNLOAD_CHANNEL_STATE, new HashMap<ProcessItem, Boolean>());
				return getDownloadChannels();
			}

			@Override
			protected void onSuccess(List<T> channels) throws Exception {
				initChannelList(channels);
				// A time picked while loading could only set the flag; the alarm is scheduled now
				// that the map exists.
				if (shouldSetAlarm) {
					setDownloadAlarm();
				}
			}

			@Override
			protected void processOwnException(Exception e) throws RuntimeException {
				ToastUtil.show(context, R.string.toast_load_error, Toast.LENGTH_SHORT);
			}

		}.execute();

	}

	/**
	 * Reads the first file named in extra_undeletable_filenames, deserialised with the subclass's
	 * type reference.
	 */
	protected List<T> getDownloadChannels() throws Exception {
		return fileHelper.read(getResources().getStringArray(R.array.extra_undeletable_filenames)[0],
				getChannelsTypeRef());
	}

	/**
	 * A row starts checked when the cap allows and its stored state is absent or true, so new
	 * channels default to on. Example: stored {A:false} and count 29 leaves A off, checks a new B
	 * (count 30), and leaves a new C off because 31 exceeds 30.
	 */
	protected void addItem(ProcessItem item, int backgroundResId) {
		SettingCheckBox checkBox = new SettingCheckBox(this);
		checkBox.setBackgroundResource(backgroundResId);
		checkBox.updateSkins(imageLoader.skinMode());
		checkBox.setTitle(item.getName());
		boolean checked = false;
		if (checkedCount + 1 <= MAX_DOWNLOAD_CHANNEL
				&& (processItemToDownloadState.get(item) == null || processItemToDownloadState.get(item))) {
			checkedCount++;
			checked = true;
		}
		checkBox.setChecked(checked);
		// The listener is attached after setChecked, so the initial state does not count twice or
		// trigger a save.
		checkBox.setOnCheckedChangeListener(onCheckedChangeListener);
		checkBox.setTag(item);
		// Writes the state back, so the map holds an entry for every row shown.
		processItemToDownloadState.put(item, checked);
		channelList.addView(checkBox);
	}

	protected abstract void initTopBar();

	protected abstract TypeReference<List<T>> getChannelsTypeRef();

	protected abstract void initChannelList(List<T> channels);

	private void hideDownloadTimeLayout() {
		downloadTimeLayout.setVisibility(View.GONE);
		Utils.updateViewBackgroundResource(timingDownload, R.drawable.round_corner_item_single_bg,
				R.drawable.round_corner_item_single_bg_night, imageLoader.skinMode());
	}

	public void showDownloadTimeDialog(View view) {
		TimePickerFragment dialog = new TimePickerFragment();
		dialog.show(getSupportFragmentManager(), "timePicker");
	}

	/**
	 * Time picker for the daily download; on dismiss it rolls a past time forward one day, saves
	 * it and schedules or defers the alarm.
	 */
	public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
		private Calendar c;
		private BaseOfflineDownloadSettingActivity<?> activity;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Starts from the saved time, so the picker opens on the current setting.
			c = Calendar.getInstance();
			activity = (BaseOfflineDownloadSettingActivity<?>) getActivity();
			c.setTimeInMillis(activity.prefHelper.get(long.class, DOWNLOAD_TIME, Utils.now().getTime()));
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);
			return new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
		}

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// Rebuilds the time from today's date with the chosen hour and minute and zero
			// seconds; milliseconds keep their current value.
			c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, hourOfDay);
			c.set(Calendar.MINUTE, minute);
			c.set(Calendar.SECOND, 0);
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
			// a time already passed today means the first download happens tomorrow
			if (c.before(Calendar.getInstance())) {
				c.add(Calendar.DATE, 1);
			}
			// Saves and displays the time, then schedules now if the channel map is loaded, else
			// leaves the flag for onSuccess or finish().
			activity.setDownloadTime(c.getTimeInMillis());
			if (activity.processItemToDownloadState != null) {
				activity.setDownloadAlarm();
			} else {
				activity.shouldSetAlarm = true;
			}
		}
	}

	private void setDownloadTime(long inTimeInMillis) {
		// Follows the system 24-hour setting, as the time picker does.
		if (DateFormat.is24HourFormat(getApplicationContext())) {
			downloadTime.setText(DateFormat.format("kk:mm", inTimeInMillis));
		} else {
			// The 12-hour pattern puts the day-period marker first, and the first am/pm is swapped
			// for Chinese text.
			downloadTime.setText(DateFormat.format("aa h:mm", inTimeInMillis).toString().replaceFirst("am", "上午")
					.replaceFirst("pm", "下午"));
		}
		prefHelper.save(inTimeInMillis, DOWNLOAD_TIME);
	}

	/**
	 * Builds the service PendingIntent carrying only the channels that are not switched off.
	 */
	private class GetOfflineDownloadIntentTask extends QualetoAsyncTask<PendingIntent> {

		@Inject
		private FileHelper fileHelper;

		protected GetOfflineDownloadIntentTask(Context context) {
			super(context);
		}

		@Override
		public PendingIntent call() throws Exception {
			List<T> downloadChannels = getDownloadChannels();
			Iterator<T> iter = downloadChannels.iterator();
			while (iter.hasNext()) {
				// Only channels stored as false are removed; channels missing from the map stay
				// in.
				if (Boolean.FALSE.equals(processItemToDownloadState.get(create(iter.next())))) {
					iter.remove();
				}
			}
			Intent intent = createDownloadServiceIntent();
			intent.putParcelableArrayListExtra("processItems", processItems(processItemToDownloadState, downloadChannels));
			intent.putExtra("timingDownload", true);
			intent.putExtra("restartService", true);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
			// extras, so a new schedule replaces the old alarm instead of adding one.
			return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

	}

	private void setDownloadAlarm() {
		// Cleared before the task runs, so finish() right after does not schedule a second time.
		shouldSetAlarm = false;
		new GetOfflineDownloadIntentTask(this) {

			@Override
			protected void onSuccess(PendingIntent intent) throws Exception {
				// The first trigger is the saved time, already moved to tomorrow if it had passed,
				// and it repeats every day.
				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
						prefHelper.get(long.class, DOWNLOAD_TIME, Utils.now().getTime()), AlarmManager.INTERVAL_DAY,
						intent);
			}
		}.execute();

	}

	protected abstract ArrayList<ProcessItem> processItems(Map<ProcessItem, Boolean> processItemToDownloadState,
			List<T> downloadChannels);

	protected abstract Intent createDownloadServiceIntent();

	public void enableAll(View view) {
		launchOrCloseAll(true);
	}

	public void disableAll(View view) {
		launchOrCloseAll(false);
	}

	private void launchOrCloseAll(boolean launch) {
		if (processItemToDownloadState != null) {
			boolean updated = false;
			// Walks rows from last to first; when enabling, rows at index 30 and above are forced
			// off. Example: with 35 rows, enable all checks rows 0–29 and clears rows 30–34.
			for (int i = channelList.getChildCount() - 1; i >= 0; --i) {
				SettingCheckBox checkBox = (SettingCheckBox) channelList.getChildAt(i);
				if (launch && i >= MAX_DOWNLOAD_CHANNEL) {
					updated |= updateCheckState(checkBox, false);
				} else {
					updated |= updateCheckState(checkBox, launch);
				}
			}
			// Saves once, and only if at least one row changed.
			if (updated) {
				saveDownloadSubscriptionState();
			}
		}

	}

	/**
	 * Returns true only when the row's state actually changed, so unchanged rows are not saved
	 * again.
	 */
	private boolean updateCheckState(SettingCheckBox checkBox, boolean check) {
		boolean updated;
		if (checkBox.isChecked() != check) {
			checkBox.setChecked(check);
			processItemToDownloadState.put((ProcessItem) checkBox.getTag(), check);
			updated = true;
		} else {
			updated = false;
		}
		return updated;
	}

	@Override
	public void finish() {
		// Pending channel or time changes are scheduled before the screen closes.
		if (shouldSetAlarm) {
			setDownloadAlarm();
		}
		super.finish();
	}

	private void saveDownloadSubscriptionState() {
		prefHelper.save(processItemToDownloadState, DOWNLOAD_CHANNEL_STATE);
		// RESULT_OK lets the calling screen know the channel selection changed.
		setResult(RESULT_OK);
		// The alarm's intent carries the channel list, so it is rebuilt only when timed download
		// is on.
		if (timingDownload.isChecked()) {
			shouldSetAlarm = true;
		}
	}

	public void showDownloadModeDialog(View view) {
		// Preselects the saved mode; on selection the mode is saved and the label is updated with
		// the same ordinal lookup used in onCreate.
		new RadioSelectionDialog<OfflineDownloadMode>(this, getString(R.string.offline_download_mode),
				Arrays.asList(offlineDownloadModes), prefHelper.get(OfflineDownloadMode.class, DOWNLOAD_MODE,
						OfflineDownloadMode.DOWNLOAD_ALL), new RadioSelectionDialog.EnumConverter(OfflineDownloadMode.class),
				imageLoader.skinMode()) {
			@Override
			protected void onSelected(OfflineDownloadMode mode) {
				prefHelper.save(mode, DOWNLOAD_MODE);
				offlineDownloadModeDesc.setText(offlineDownloadModes[mode.ordinal()]);
			}
		}.show();
	}

	@Override
	public void updateSkins(SkinMode skinMode) {
		super.updateSkins(skinMode);
		Utils.updateViewBackgroundResource(findViewById(R.id.container), R.color.list_bg_color, R.color.color_6,
				skinMode);
		Utils.updateViewBackgroundResource(findViewById(R.id.layout_download_mode),
				R.drawable.round_corner_item_single_bg, R.drawable.round_corner_item_single_bg_night, skinMode);
		Utils.updateTextColor((TextView) findViewById(R.id.offline_title), R.color.color_14, R.color.color_4, skinMode);
		Utils.updateCompoundDrawablesWithIntrinsicBounds((TextView) findViewById(R.id.offline_download_mode_desc), 0,
				0, 0, 0, R.drawable.triangle_right, R.drawable.triangle_right_night, 0, 0, skinMode);
		((SettingCheckBox) findViewById(R.id.timing_download)).updateSkins(skinMode);
		Utils.updateTextColor((TextView) findViewById(R.id.download_title), R.color.color_14, R.color.color_4, skinMode);
		Utils.updateCompoundDrawablesWithIntrinsicBounds((TextView) findViewById(R.id.download_time), 0, 0, 0, 0,
				R.drawable.triangle_right, R.drawable.triangle_right_night, 0, 0, skinMode);
		Utils.updateTextColor((TextView) findViewById(R.id.select_channel), R.color.color_10, R.color.color_9, skinMode);
		Utils.updateViewBackgroundResource(findViewById(R.id.enable_all), R.drawable.ic_download_channel_btn_bg,
				R.drawable.ic_download_channel_btn_bg_night, skinMode);
		Utils.updateViewBackgroundResource(findViewById(R.id.disable_all), R.drawable.ic_download_channel_btn_bg,
				R.drawable.ic_download_channel_btn_bg_night, skinMode);
		Utils.updateTextColor((Button) findViewById(R.id.enable_all), R.color.color_14, R.color.color_4, skinMode);
		Utils.updateTextColor((Button) findViewById(R.id.disable_all), R.color.color_14, R.color.color_4, skinMode);
	}

	/**
	 * The result is the key for lookups in processItemToDownloadState, so it must equal the
	 * ProcessItem stored for the same channel.
	 */
	protected abstract ProcessItem create(T t);

}

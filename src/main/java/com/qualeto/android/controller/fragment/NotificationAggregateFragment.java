/*
 * Shows update notifications in a list with a view-more footer that opens
 * NotificationMoreActivity. The list loads once when the activity is created, and again whenever
 * the fragment becomes visible while the application's unread notification count is above zero.
 * Each load fetches aggregated notifications, keeps only update aggregates and caches them, and on
 * network errors it shows the cached copy instead. Afterwards the count is reset to zero and the
 * activity is told the data changed, so showing the fragment again does nothing until new
 * notifications arrive.
 */
package com.qualeto.android.controller.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_9LWVAff.R;
import com.qualeto.android.config.AbstractMainApplication;
import com.qualeto.android.controller.activity.DataChangeListener;
import com.qualeto.android.controller.activity.NotificationMoreActivity;
import com.qualeto.android.controller.adapter.NotificationAggregateAdapter;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.model.domain.NotificationAggregatesWrapper;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.model.domain.mobile.MobileNotificationAggregate;
import com.qualeto.model.domain.mobile.MobileUpdateNotificationAggregate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jackson.type.TypeReference;

import roboguice.fragment.RoboFragment;

public class NotificationAggregateFragment extends RoboFragment {
	@Inject
	private HttpHelper httpHelper;
	@Inject
	private FileHelper fileHelper;
	private NotificationAggregateAdapter adapter;
	private ListView notificationList;
	private TextView viewMoreFooter;
	@Inject
	private ImageLoader imageLoader;
	/**
	 * Created on the first update and then reused; its being null is what forces the first load.
	 */
	private LoadNotificationAggregatesTask loadNotificationAggregatesTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater
				.inflate(R.layout.fragment_notification_aggregate, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The footer is added here, before onActivityCreated sets the adapter, because older
		// ListView versions accept footers only before setAdapter.
		notificationList = (ListView) getView().findViewById(
				R.id.notification_list);
		viewMoreFooter = (TextView) View.inflate(
				getActivity(),
				R.layout.notification_aggregate_list_footer, null);
		viewMoreFooter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						NotificationMoreActivity.class);
				getActivity().startActivity(intent);
			}
		});
		notificationList.addFooterView(viewMoreFooter);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		adapter = new NotificationAggregateAdapter(getActivity(), imageLoader);
		notificationList.setAdapter(adapter);
		updateNotificationList();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		if (!hidden) {
			updateNotificationList();
		}
	}

	/**
	 * Example: on the first show the task is null, so it loads whatever the count is. On later
	 * shows, a count of 0 does nothing and a count of 3 reloads.
	 */
	private void updateNotificationList() {
		if (loadNotificationAggregatesTask == null
				|| ((AbstractMainApplication) getActivity().getApplication())
						.getUnreadNotificationCount().getNumNotification() > 0) {
			if (loadNotificationAggregatesTask == null) {
				loadNotificationAggregatesTask = new LoadNotificationAggregatesTask(
						getActivity());
			}
			refreshNotificationList();
		}
	}

	/**
	 * Requires updateNotificationList to have created the task first; until then the field is
	 * null.
	 */
	public void refreshNotificationList() {
		loadNotificationAggregatesTask.execute();
	}

	// loads update notifications, falling back to the cached copy on network errors
	private class LoadNotificationAggregatesTask extends
			ProgressAsyncTask<List<MobileNotificationAggregate>> {
		/**
		 * File name under which the NotificationAggregatesWrapper is cached.
		 */
		private static final String CACHE_FILENAME = "notifications";

		protected LoadNotificationAggregatesTask(Context context) {
			super(getActivity());
		}

		@Override
		public List<MobileNotificationAggregate> call() throws Exception {
			try {
				List<MobileNotificationAggregate> notificationAggregates = httpHelper
						.get("notification/aggregated/v2/other",
								new HashMap<String, Object>(),
								new TypeReference<ArrayList<MobileNotificationAggregate>>() {
								}, "notificationAggregates");
				// Removes each aggregate that is not an update aggregate. Example: five aggregates
				// from the server, two of them update aggregates, leave two, and those two are
				// cached and shown.
				Iterator<MobileNotificationAggregate> iter = notificationAggregates
						.iterator();
				while (iter.hasNext()) {
					MobileNotificationAggregate na = iter.next();
					if (!(na instanceof MobileUpdateNotificationAggregate)) {
						iter.remove();
					}
				}
				fileHelper.write(new NotificationAggregatesWrapper(
						notificationAggregates), CACHE_FILENAME);
				return notificationAggregates;
			} catch (HttpHelper.NetworkErrorException e) {
				// Only network errors fall back to the cache; other failures go to the task's
				// exception handling.
				return fileHelper.read(CACHE_FILENAME,
						NotificationAggregatesWrapper.class)
						.getNotificationAggregates();
			}
		}

		@Override
		protected void onSuccess(
				List<MobileNotificationAggregate> notificationAggregates)
				throws Exception {
			adapter.setNotificationAggregates(notificationAggregates);
		}

		@Override
		protected void onFinally() throws RuntimeException {
			// Runs after either outcome, so the unread count is reset even when loading fails. The
			// hosting activity must implement DataChangeListener, or the cast throws.
			super.onFinally();
			// clear notification count
			((AbstractMainApplication) getActivity().getApplication())
					.getUnreadNotificationCount().setNumNotification(0);
			((DataChangeListener) getActivity()).onDataChanged();
		}

		@Override
		protected void processOwnException(Exception e)
				throws RuntimeException {
			// The error text is the load_notification_aggregates_error string, formatted with the
			// "all" string as its argument.
			ToastUtil.show(context, getString(
					R.string.load_notification_aggregates_error,
					getString(R.string.all)), Toast.LENGTH_SHORT);
		}
	}
}

/*
 * Shows one channel's reader items in a pull-to-refresh, load-more list with a title and a
 * top-right notification dot. onActivityCreated builds the adapter and a single
 * LoadReaderItemsTask bound to the list; channel changes, refresh and load-more all run through
 * that task, and createArticleInfo reads entries back from the adapter by position.
 */
package com.qualeto.android.controller.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_9LWVAff.R;
import com.qualeto.android.config.MainApplication;
import com.qualeto.android.controller.adapter.ItemInfoListBaseAdapter;
import com.qualeto.android.controller.task.LoadReaderItemsTask;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.model.domain.LoadMode;
import com.qualeto.android.model.domain.UnreadNotificationCount;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.XListView;

import java.util.LinkedHashSet;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class ReaderListFragment extends RoboFragment implements ArticleInfoCreator, NotificationUpdateCallback {

	@Inject
	private ImageLoader imageLoader;
	
	// 标题栏的名称
	@InjectView(R.id.title)
	private TextView title;
	@InjectView(R.id.reader_list)
	private XListView readerList;
	
	// 右上角圆点
	@InjectView(R.id.notice)
	private ImageView noticeImage;
	
	/**
	 * Created in onActivityCreated, so updateContent, getLoadReaderItemsTask and the list
	 * listeners need that step to have run; one instance serves every load.
	 */
	private LoadReaderItemsTask loadReaderItemsTask;

	private ItemInfoListBaseAdapter readerListAdapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_reader_list, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		readerListAdapter = new ItemInfoListBaseAdapter(getActivity(), imageLoader);
		readerList.setAdapter(readerListAdapter);
		loadReaderItemsTask = new LoadReaderItemsTask(getActivity(), readerList);
		readerList.setOnRefreshListener(new XListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Refresh and load-more pass a LoadMode to the same task, while updateContent
				// passes a ChannelItem.
				loadReaderItemsTask.execute(LoadMode.REFRESH);
			}
		});
		readerList.setOnLoadMoreListener(new XListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				loadReaderItemsTask.execute(LoadMode.LOADMORE);
			}
		});
	}
	
	public void updateContent(ChannelItem channelItem, LinkedHashSet<String> readItemIds) {
		readerListAdapter.setReadItemIds(readItemIds);
		// Website names are hidden for every item in this list.
		readerListAdapter.setHideWebSiteName(true);
		loadReaderItemsTask.execute(channelItem);
		title.setText(channelItem.getName());
	}

	public void addReadItemId(String itemId) {
		readerListAdapter.addReadItemId(itemId);
	}

	public LoadReaderItemsTask getLoadReaderItemsTask() {
		return loadReaderItemsTask;
	}

	@Override
	public void updateNotificationCount() {
		MainApplication application = (MainApplication) getActivity()
				.getApplication();
		UnreadNotificationCount unreadNotificationCount = application
				.getUnreadNotificationCount();
		Utils.setVisibilityByCount(noticeImage, unreadNotificationCount.getNotificationCount());
	}
	
	@Override
	public ArticleInfo createArticleInfo(int position) {
		// position indexes straight into the adapter's reader module entries, so it must lie
		// within getItemEntries(); the result is marked as a site app item.
		ArticleInfo articleInfo = new ArticleInfo(readerListAdapter
				.getReaderModule().getItemEntries().get(position));
		articleInfo.setSiteAppItem(true);
		return articleInfo;
	}
}

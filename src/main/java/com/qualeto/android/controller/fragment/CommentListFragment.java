/*
 * Shows a pull-to-refresh list of comments for one item, either the site's own comments or Weibo
 * comments, depending on the CommentListType given to the constructor. onActivityCreated picks the
 * matching adapter and LoadCommentsTask, whose URL is the type's URL followed by the item id. It
 * then wires refresh and load-more to that task and starts the first load. The getters expose
 * these pieces to callers.
 */
package com.qualeto.android.controller.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualeto.android.SITE.app_9LWVAff.R;
import com.qualeto.android.controller.activity.CommentActivity;
import com.qualeto.android.controller.adapter.CommentListAdapter;
import com.qualeto.android.controller.adapter.SiteCommentListAdapter;
import com.qualeto.android.controller.adapter.WeiboCommentListAdapter;
import com.qualeto.android.controller.task.LoadCommentsTask;
import com.qualeto.android.model.domain.CommentListType;
import com.qualeto.android.model.domain.Order;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobileCommentDetail;
import com.qualeto.model.domain.mobile.MobileSinaComment;

import java.util.List;

import org.codehaus.jackson.type.TypeReference;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

/**
 * Receives its arguments through the constructor rather than a Bundle, which the lint suppression
 * permits.
 */
@SuppressLint("ValidFragment")
public class CommentListFragment extends RoboFragment {
	@InjectView(R.id.list_view)
	private XListView listView;
	private LoadCommentsTask<?, ?> loadCommentsTask;
	private CommentListAdapter<?> commentListAdapter;
	@InjectView(R.id.empty_comment)
	private TextView noCommentHint;
	private String itemId;
	private CommentListType commentListType;

	public CommentListFragment(CommentListType commentListType, String itemId) {
		this.commentListType = commentListType;
		this.itemId = itemId;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.comment_view, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Only site comments get a clickable empty hint, which opens the comment screen for this
		// item; the Weibo branch leaves the hint without a click handler.
		if (commentListType == CommentListType.QUALETO) {
			// 若没有评论，显示默认提示
			noCommentHint.setText(getString(R.string.empty_comment_hint));
			noCommentHint.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CommentActivity.startFrom(getActivity(), itemId);
				}
			});
			commentListAdapter = new SiteCommentListAdapter(getActivity());
			listView.setAdapter(commentListAdapter);
			// Both branches build the URL the same way; only the adapter and the element type the
			// task deserializes into differ.
			loadCommentsTask = new LoadCommentsTask<>(
					getActivity(), commentListType.getUrl() + itemId, listView,
					noCommentHint,
					new TypeReference<List<MobileCommentDetail>>() {
					});
		} else {
			noCommentHint.setText(getString(R.string.empty_weibo_comment_hint));
			commentListAdapter = new WeiboCommentListAdapter(getActivity());
			listView.setAdapter(commentListAdapter);
			loadCommentsTask = new LoadCommentsTask<>(
					getActivity(), commentListType.getUrl() + itemId, listView,
					noCommentHint,
					new TypeReference<List<MobileSinaComment>>() {
					});
		}

		// Refresh passes true and load-more passes false to the same task instance.
		listView.setOnRefreshListener(new XListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				loadCommentsTask.execute(true);
			}
		});

		listView.setOnLoadMoreListener(new XListView.OnLoadMoreListener() {

			@Override
			public void onLoadMore() {
				loadCommentsTask.execute(false);
			}
		});
		// The first load shows the loading state and passes Order.TIME_DESC instead of a boolean.
		listView.showLoadingState();
		loadCommentsTask.execute(Order.TIME_DESC);

	}

	public LoadCommentsTask<?, ?> getLoadCommentsTask() {
		return loadCommentsTask;
	}

	/**
	 * Valid only for the QUALETO type; for Weibo lists the cast throws ClassCastException.
	 */
	public SiteCommentListAdapter getSiteCommentListAdapter() {
		return (SiteCommentListAdapter) commentListAdapter;
	}

	public XListView getListView() {
		return listView;
	}

	public TextView getNoCommentHint() {
		return noCommentHint;
	}

}

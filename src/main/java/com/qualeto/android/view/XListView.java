/*
 * List view with a pull-down refresh header and a load-more footer. Dragging down while the first
 * row shows grows the header at a fraction of the finger travel. Once the header is taller than
 * its content the state becomes ready, and releasing then shows the loading state and calls the
 * refresh listener; releasing short of that collapses it. The footer starts a load when tapped or
 * when scrolling stops on the last position. Callers must call onRefreshComplete or
 * onLoadMoreComplete when their work ends, or the list stays in its loading state and ignores
 * further pulls or loads.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.util.Utils;

import java.util.Date;

public class XListView extends ListView implements AbsListView.OnScrollListener {
	/**
	 * Damps the drag: a 90 px finger move grows the header by 90 / 1.8 = 50 px.
	 */
	private static final float OFFSET_RATIO = 1.8f;

	private static final int STATE_NORMAL = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_LOADING = 2;

	private View headerContainer;
	/**
	 * Threshold height: a header taller than this is ready to refresh, and the loading state shows
	 * it at this height.
	 */
	private int headerContentHeight;
	private TextView headerHint;
	private TextView headerTime;
	private ProgressBar headerProgress;
	private View footerContent;
	private TextView footerHint;
	private ProgressBar footerProgress;

	private int headerState = STATE_NORMAL;
	private boolean loadingMore;
	private boolean pullRefreshEnabled = true;
	private boolean pullLoadEnabled;
	/**
	 * -1 marks that no gesture is being tracked.
	 */
	private float lastY = -1;

	private OnRefreshListener onRefreshListener;
	private OnLoadMoreListener onLoadMoreListener;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);

		View header = inflater.inflate(R.layout.xlistview_header, this, false);
		headerContainer = header.findViewById(R.id.xlistview_header_container);
		// Read from the layout params, so the content needs a fixed height in the layout;
		// match_parent or wrap_content would give a negative constant.
		headerContentHeight = header.findViewById(R.id.xlistview_header_content).getLayoutParams().height;
		headerHint = (TextView) header.findViewById(R.id.xlistview_header_hint);
		headerTime = (TextView) header.findViewById(R.id.xlistview_header_time);
		headerProgress = (ProgressBar) header.findViewById(R.id.xlistview_header_progress);
		setHeaderVisibleHeight(0);
		addHeaderView(header, null, false);

		View footer = inflater.inflate(R.layout.xlistview_footer, this, false);
		footerContent = footer.findViewById(R.id.xlistview_footer_content);
		footerHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint);
		footerProgress = (ProgressBar) footer.findViewById(R.id.xlistview_footer_progress);
		footerContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		footerContent.setVisibility(View.GONE);
		addFooterView(footer, null, false);

		// The list is its own scroll listener, and replacing it through setOnScrollListener would
		// stop automatic load-more.
		setOnScrollListener(this);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
		this.onLoadMoreListener = onLoadMoreListener;
	}

	public void enablePullRefresh(boolean enable) {
		pullRefreshEnabled = enable;
	}

	public void enablePullLoad(boolean enable) {
		pullLoadEnabled = enable;
		footerContent.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void setRefreshTime(Date time) {
		headerTime.setVisibility(time == null ? View.GONE : View.VISIBLE);
		if (time != null) {
			headerTime.setText(getContext().getString(R.string.xlistview_header_last_time,
					Utils.calcDisplayTime(time)));
		}
	}

	/**
	 * Opens the header at content height with the loading hint and spinner and scrolls to the top,
	 * but calls no listener.
	 */
	public void showLoadingState() {
		setHeaderState(STATE_LOADING);
		setHeaderVisibleHeight(headerContentHeight);
		setSelection(0);
	}

	/**
	 * Also reached when the user releases a pull in the ready state.
	 */
	public void fakePullRefresh() {
		showLoadingState();
		if (onRefreshListener != null) {
			onRefreshListener.onRefresh();
		}
	}

	public void onRefreshComplete() {
		setHeaderState(STATE_NORMAL);
		setHeaderVisibleHeight(0);
		// Notifies the wrapped adapter rather than the header wrapper, so its observers, including
		// this list, refresh the rows.
		notifyWrappedAdapter();
	}

	public void onLoadMoreComplete() {
		loadingMore = false;
		footerProgress.setVisibility(View.GONE);
		footerHint.setText(R.string.xlistview_footer_hint_normal);
		notifyWrappedAdapter();
	}

	public void updateSkins(SkinMode skinMode) {
		Utils.updateTextColor(headerHint, R.color.color_8, R.color.color_9, skinMode);
		Utils.updateTextColor(headerTime, R.color.color_8, R.color.color_9, skinMode);
		Utils.updateTextColor(footerHint, R.color.color_8, R.color.color_9, skinMode);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// A move with no recorded down starts tracking here, which gives a zero delta instead
			// of a jump.
			if (lastY == -1) {
				lastY = ev.getRawY();
			}
			// Raw screen coordinates stay stable while the header resizes and shifts the list's
			// content.
			float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// Pulling acts only at the top and when not already loading; once the header is partly
			// open, upward moves also count, so the user can shrink it.
			if (pullRefreshEnabled && headerState != STATE_LOADING && getFirstVisiblePosition() == 0
					&& (getHeaderVisibleHeight() > 0 || deltaY > 0)) {
				setHeaderVisibleHeight((int) (getHeaderVisibleHeight() + deltaY / OFFSET_RATIO));
				setHeaderState(getHeaderVisibleHeight() > headerContentHeight ? STATE_READY : STATE_NORMAL);
				setSelection(0);
			}
			break;
		// Reached on up, cancel and other actions: it ends tracking and either starts the refresh
		// or snaps a short pull closed, and it leaves a loading header as it is.
		default:
			lastY = -1;
			if (headerState == STATE_READY) {
				fakePullRefresh();
			} else if (headerState == STATE_NORMAL) {
				setHeaderVisibleHeight(0);
			}
			break;
		}
		// The event always goes on to ListView, so normal scrolling and item clicks still work.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// getCount includes the header and footer, so the last position is the footer row.
		if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
			startLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	private void startLoadMore() {
		// Skips when loading is disabled, already running or has no listener, so repeated triggers
		// start only one load.
		if (pullLoadEnabled && !loadingMore && onLoadMoreListener != null) {
			loadingMore = true;
			footerProgress.setVisibility(View.VISIBLE);
			footerHint.setText(R.string.xlistview_footer_hint_loading);
			onLoadMoreListener.onLoadMore();
		}
	}

	private void setHeaderState(int state) {
		headerState = state;
		headerProgress.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.GONE);
		headerHint.setText(state == STATE_NORMAL ? R.string.xlistview_header_hint_normal
				: state == STATE_READY ? R.string.xlistview_header_hint_ready : R.string.xlistview_header_hint_loading);
	}

	private int getHeaderVisibleHeight() {
		return headerContainer.getLayoutParams().height;
	}

	private void setHeaderVisibleHeight(int height) {
		ViewGroup.LayoutParams params = headerContainer.getLayoutParams();
		// Negative heights from upward drags are clamped to 0.
		params.height = Math.max(height, 0);
		headerContainer.setLayoutParams(params);
	}

	private void notifyWrappedAdapter() {
		// Because init adds a header and a footer, ListView wraps any set adapter in a
		// HeaderViewListAdapter, which makes this cast hold; only BaseAdapter subclasses get
		// notified.
		ListAdapter adapter = ((HeaderViewListAdapter) getAdapter()).getWrappedAdapter();
		if (adapter instanceof BaseAdapter) {
			((BaseAdapter) adapter).notifyDataSetChanged();
		}
	}

	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnLoadMoreListener {
		void onLoadMore();
	}
}

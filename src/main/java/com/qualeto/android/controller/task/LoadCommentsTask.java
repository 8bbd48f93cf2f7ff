/*
 * Pages comments for a list view, 20 per request, where the server gets the current ord, page and
 * num. Each successful response is parsed for "comments" and "total"; the comments replace the
 * wrapped CommentListAdapter's list on page 0 and are appended on later pages. The total then
 * drives pull-to-load and the empty hint, and page advances. onFinally ends either the refresh or
 * the load-more state, chosen by the refresh flag. Every execute overload cancels any running load
 * first, and the Order and force overloads reset page to 0 before restarting.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.CommentListAdapter;
import com.qualeto.android.model.domain.Order;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.view.XListView;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

public class LoadCommentsTask<T extends CommentListAdapter<U>, U> extends
		QualetoAsyncTask<JsonNode> {
	private static final int PAGE_SIZE = 20;
	private TypeReference<List<U>> commentDetailsType;
	private int page;
	private Order ord;
	private XListView listView;
	private String url;
	@Inject
	private HttpHelper httpHelper;
	@Inject
	private JacksonMapper jacksonMapper;
	private TextView noCommentHint;
	private long total;
	private boolean refresh;

	public LoadCommentsTask(Context context, String url, XListView listView,
			TextView noCommentHint,
			TypeReference<List<U>> commentDetailsType) {
		super(context, new Handler());
		this.url = url;
		this.listView = listView;
		this.noCommentHint = noCommentHint;
		this.commentDetailsType = commentDetailsType;
	}

	@Override
	public JsonNode call() throws Exception {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("ord", ord);
		httpParams.put("page", page);
		httpParams.put("num", PAGE_SIZE);
		return httpHelper.get(url, httpParams);
	}

	@Override
	protected void onSuccess(JsonNode root) throws Exception {
		List<U> commentDetails = jacksonMapper.fromJson(root, commentDetailsType, "comments");
		// Fixed before page is incremented below, so a response for page 0 counts as a refresh
		// even though page is 1 afterwards.
		refresh = page == 0;
		((T) ((HeaderViewListAdapter) listView.getAdapter())
				.getWrappedAdapter()).setCommentList(commentDetails,	!refresh);
		total = jacksonMapper.fromJson(root, Long.class, "total");
		// Enables pull-to-load while items remain: with total 45, the page-1 response of 20 gives
		// 20 + 20 = 40 < 45, so it stays on; the page-2 response of 5 gives 40 + 5 = 45, so it
		// turns off.
		listView.enablePullLoad(total > page * PAGE_SIZE + commentDetails.size());
		if(total != 0){
			noCommentHint.setVisibility(View.GONE);
		} else{
			// An empty result shows the hint only after a 400 ms delay, while any non-zero total
			// hides it at once.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					noCommentHint.setVisibility(View.VISIBLE);
				}
			}, 400);
		}
		// Advanced only after a successful response, so a failed request leaves page unchanged and
		// the next plain execute asks for the same page again.
		page++;
	}

	@Override
	protected void processOwnException(Exception e) throws RuntimeException {
		ToastUtil.show(context, R.string.toast_load_error, Toast.LENGTH_SHORT);
	}

	@Override
	protected void onFinally() throws RuntimeException {
		if(refresh){
			listView.onRefreshComplete();
			listView.setSelection(0);
		} else{
			listView.onLoadMoreComplete();
		}
	}

	@Override
	protected void onInterrupted(Exception e) {
		logger.w("Ignored Interrupted.");
	}

	public long getTotal() {
		return total;
	}

	/**
	 * Shifts the held total by d without a request; the next successful load overwrites it with
	 * the server's value.
	 */
	public void updateTotalBy(int d) {
		total += d;
	}

	public Order getOrd() {
		return ord;
	}
	
	@Override
	public void execute() {
		try {
			// Cancels a load still in flight before starting again; an
			// UnsupportedOperationException from cancel is swallowed.
			cancel(true);
		} catch (UnsupportedOperationException ignored) {}
		// Set before starting so onFinally picks the right list state even when onSuccess never
		// runs.
		refresh = page == 0;
		super.execute();
	}
	public void execute(Order ord) {
		// Orders are compared by reference; passing the current order again starts nothing.
		if (this.ord != ord) {
			this.ord = ord;
			page = 0;
			execute();
		}
	}

	/**
	 * true restarts from the first page; false continues with the next page.
	 */
	public void execute(boolean forceUpdate) {
		if (forceUpdate) {
			page = 0;
		}
		execute();
	}
	
}

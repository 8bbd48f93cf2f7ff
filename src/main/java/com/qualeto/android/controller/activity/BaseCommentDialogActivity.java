package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.BaseCommentHandler;
import com.qualeto.android.controller.adapter.SiteCommentListAdapter;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.model.domain.mobile.MobileCommentDetail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

public abstract class BaseCommentDialogActivity extends TrackedRoboActivity implements
		BaseCommentHandler.CommentOperationCallback {
	public static final String EXTRA_COMMENT_ID = "commentId";

	@Inject
	private UserService userService;
	@Inject
	private LoadUserDetailInfoTask loadUserDetailInfoTask;
	@Inject
	private HttpHelper httpHelper;

	private String commentId;
	private SiteCommentListAdapter commentListAdapter;
	private BaseCommentHandler commentHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment_dialog);
		initTopBar();
		commentId = getExtras(savedInstanceState).getString(EXTRA_COMMENT_ID);
		commentListAdapter = new SiteCommentListAdapter(this);
		((ListView) findViewById(R.id.list_view)).setAdapter(commentListAdapter);
		commentHandler = createCommentHandler(this, userService, loadUserDetailInfoTask);
		new LoadCommentDialogTask(this).execute();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(EXTRA_COMMENT_ID, commentId);
		super.onSaveInstanceState(outState);
	}

	protected abstract void initTopBar();

	protected abstract BaseCommentHandler createCommentHandler(Activity context, UserService userService,
			LoadUserDetailInfoTask loadLoginUserDetailInfo);

	public void clickOnComment(View view) {
		commentHandler.clickOnComment(view, imageLoader.skinMode());
	}

	public void clickOnUser(View view) {
		String screenName = (String) view.getTag();
		if (screenName != null) {
			BaseUserActivity.startFrom(this, screenName);
		}
	}

	@Override
	public void onCommentLiked(MobileCommentDetail detail) {
		detail.setLikedByLogin(!detail.isLikedByLogin());
		detail.setLikeCount(detail.getLikeCount() + (detail.isLikedByLogin() ? 1 : -1));
		commentListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onCommentDeleted(String commentId) {
		commentListAdapter.removeComment(commentId);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == 21) {
			new LoadCommentDialogTask(this).execute();
		}
	}

	private class LoadCommentDialogTask extends ProgressAsyncTask<List<MobileCommentDetail>> {
		protected LoadCommentDialogTask(Context context) {
			super(context);
		}

		@Override
		public List<MobileCommentDetail> call() throws Exception {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("id", commentId);
			return httpHelper.get("comment/dialog", params,
					new TypeReference<ArrayList<MobileCommentDetail>>() {
					}, "comments");
		}

		@Override
		protected void onSuccess(List<MobileCommentDetail> comments) throws Exception {
			commentListAdapter.setCommentList(comments, false);
		}

		@Override
		protected void processOwnException(Exception e) throws RuntimeException {
			ToastUtil.show(context, R.string.toast_load_error, Toast.LENGTH_SHORT);
		}
	}
}

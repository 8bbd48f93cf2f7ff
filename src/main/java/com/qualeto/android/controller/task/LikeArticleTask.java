/*
 * Toggles the login user's like on an article and updates the article screen. A logged-out user is
 * sent to the login screen instead of running the task. The activity's like control is disabled in
 * onPreExecute and re-enabled in onFinally.
 */
package com.qualeto.android.controller.task;

import com.google.inject.Inject;
import com.qualeto.android.controller.activity.BaseArticleActivity;
import com.qualeto.android.controller.activity.BaseLoginActivity;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.view.ArticlePage;

import java.util.HashMap;
import java.util.Map;

public class LikeArticleTask extends QualetoAsyncTask<Void> {

	@Inject
	private HttpHelper httpHelper;
	private BaseArticleActivity activity;
	private ArticlePage page;
	private ArticleInfo articleInfo;
	private boolean like;

	public LikeArticleTask(BaseArticleActivity activity, ArticlePage page, ArticleInfo articleInfo) {
		super(activity);
		this.activity = activity;
		this.page = page;
		this.articleInfo = articleInfo;
		// The direction is fixed here. An article not yet liked gives like = true, and the request
		// goes to item/like/add. A liked article gives false, and the request goes to
		// item/like/delete.
		like = !articleInfo.isLikedByLoginUser();
	}

	@Override
	public void execute() {
		if (userService.isLoggedIn()) {
			super.execute();
		} else {
			BaseLoginActivity.startFrom(context, true, null);
		}
	}

	@Override
	protected void onPreExecute() throws Exception {
		activity.getLike().setEnabled(false);
	}

	@Override
	public Void call() throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", articleInfo.getItemId());
		httpHelper.post(like ? "item/like/add" : "item/like/delete", params);
		return null;
	}

	@Override
	protected void onSuccess(Void t) throws Exception {
		// Adjusts the like count locally instead of reloading it. With 5 likes, liking passes 6
		// and unliking passes 4. The two comment counts are passed unchanged.
		activity.updateArticleInfoAndDisplay(like, articleInfo.getNumUsersLikeIt() + (like ? 1 : -1),
				articleInfo.getNumUsersCommentIt(), articleInfo.getNumWeiboCommentIt());
		page.updateLikeState(like);
	}

	@Override
	protected void onFinally() throws RuntimeException {
		activity.getLike().setEnabled(true);
	}
}

/*
 * Fetches an article's info (like state, like count and comment counts) as JSON. It hands the raw
 * string to the page, then parses it and pushes the values to the article activity. The response
 * and the activity can arrive in either order. onSuccess applies the values if an activity is
 * already attached, and updateArticleInfoOnSucceed applies them if the response is already parsed.
 * cancel clears all of this state.
 */
package com.qualeto.android.controller.task;

import android.accounts.NetworkErrorException;
import android.content.Context;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.BaseArticleActivity;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ArticlePage;
import com.qualeto.model.service.JacksonMapper;

import java.util.Collections;

import org.codehaus.jackson.JsonNode;

import roboguice.util.RoboAsyncTask;
import roboguice.util.SafeAsyncTask;

public class LoadArticleInfoTask extends RoboAsyncTask<String> {
    private static final Logger logger = new Logger(LoadArticleInfoTask.class);
    @Inject
    private UserService userService;
    @Inject
    private HttpHelper httpHelper;
    @Inject
    private JacksonMapper jacksonMapper;

    private ArticleInfo articleInfo;
    /**
     * Set only through updateArticleInfoOnSucceed; stays null until then and after cancel.
     */
    private BaseArticleActivity activity;
    private SafeAsyncTask.Task<String> innerTask;
    /**
     * Null until a response is parsed; it also marks whether the data has arrived.
     */
    private JsonNode articleInfoJson;
    private ArticlePage page;

    public LoadArticleInfoTask(Context context, ArticlePage page) {
        super(context);
        this.page = page;
    }

    @Override
    public String call() throws Exception {
        // The request path comes from a format string resource filled with the item id, and no
        // query parameters are sent.
        return httpHelper.getAsString(context.getString(R.string.http_path_article_info, articleInfo.getItemId()), Collections.<String, Object>emptyMap());
    }

    @Override
    protected void onSuccess(String infoString) throws Exception {
        page.setArticleInfo(articleInfo.getItemId(), infoString);
        articleInfoJson = jacksonMapper.createNode(infoString);
        doUpdateArticleInfo();
    }

    public void updateArticleInfoOnSucceed(BaseArticleActivity activity) {
        this.activity = activity;
        if (articleInfoJson != null) {
            doUpdateArticleInfo();
        }
    }

    private void doUpdateArticleInfo() {
        if (activity != null) {
            // All four fields must be present in the response: get returns null for a missing
            // field and the call would then throw.
            activity.updateArticleInfoAndDisplay(
                    articleInfoJson.get("isLikedByLoginUser").getBooleanValue(),
                    articleInfoJson.get("likeCount").getLongValue(),
                    articleInfoJson.get("commentCount").getLongValue(),
                    articleInfoJson.get("weiboCommentCount").getLongValue());
        }
    }

    public void execute(ArticleInfo articleInfo) {
        this.articleInfo = articleInfo;
        execute();
    }

    @Override
    protected void onInterrupted(Exception e) {
        logger.w("Ignored Interrupted.");
    }

    @Override
    protected void onException(Exception e) throws RuntimeException {
        // An authentication failure marks the stored user info invalid and starts a re-login using
        // the stored activity, which is set only once updateArticleInfoOnSucceed has run.
        if (e instanceof HttpHelper.AuthenticationException) {
            userService.markUserInfoInvalid();
            Utils.reLogin(activity);
        } else if (!(e instanceof NetworkErrorException)) {
            logger.e(e);
        }
    }

    @Override
    protected SafeAsyncTask.Task<String> newTask() {
        // The first call creates the inner task; later executions reuse that same object.
        if (innerTask == null) {
            innerTask = super.newTask();
        }
        return innerTask;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        try {
            return super.cancel(mayInterruptIfRunning);
        } finally {
            // Cleared in finally whether cancel returns or throws, so an old response cannot be
            // applied later by updateArticleInfoOnSucceed.
            articleInfo = null;
            activity = null;
            articleInfoJson = null;
        }
    }

}

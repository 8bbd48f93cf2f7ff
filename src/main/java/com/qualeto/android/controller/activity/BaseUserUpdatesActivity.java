/*
 * Base for screens that list a user's updates, loaded through LoadUserUpdatesTask into an adapter
 * that subclasses create. Subclasses call onLaunch with their layout; it reads the screen name and
 * update type from the extras, defaulting the name to the logged-in user. For the logged-in user a
 * cached copy is read from the task's file first and shown if it has entries, otherwise a network
 * refresh runs; other users are always loaded through the task. Pull-to-refresh and load-more both
 * rerun the same task with a LoadMode.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.BaseUpdateEntriesAdapter;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.controller.task.LoadUserUpdatesTask;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.domain.LoadMode;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.domain.UserUpdateType;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.service.ArticlePageFactory;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.XListView;

import org.codehaus.jackson.JsonNode;

import roboguice.util.SafeAsyncTask;

public abstract class BaseUserUpdatesActivity extends LoginAccessActivity {
    private static final String EXTRA_USER_UPDATE_TYPE = "userUpdateType";
    private static final String EXTRA_SCREEN_NAME = "screenName";

    private static final Logger logger = new Logger(BaseUserUpdatesActivity.class);

    protected BaseUpdateEntriesAdapter updateEntriesAdapter;
    protected LoadUserUpdatesTask loadUserUpdatesTask;

    protected XListView updateListView;
    protected String screenName;
    private UserUpdateType userUpdateType;

    @Inject
    protected LoadUserDetailInfoTask loadLoginUserDetailInfo;
    @Inject
    protected FileHelper fileHelper;
    @Inject
    private NetworkHelper networkHelper;
    @Inject
    private ArticlePageFactory articlePageFactory;

    /**
     * Has to run before the other methods here, since it sets screenName, updateListView, the
     * adapter and the task they use.
     */
    protected void onLaunch(Bundle savedInstanceState, int layoutId) {
        setContentView(layoutId);
        Bundle extras = getExtras(savedInstanceState);
        screenName = extras.getString(EXTRA_SCREEN_NAME);
        // A missing screen name means the logged-in user's own page, which also keeps isLoginUser
        // from comparing a null name.
        if (screenName == null) {
            screenName = userService.getLoginUserInfo().getUser().getScreenName();
        }
        userUpdateType = (UserUpdateType) extras.getSerializable(EXTRA_USER_UPDATE_TYPE);

        // initViews finds updateListView, which the adapter and task below need, so it runs first.
        initViews();
        updateEntriesAdapter = createUpdateEntriesAdapter();
        updateListView.setAdapter(updateEntriesAdapter);
        loadUserUpdatesTask = new LoadUserUpdatesTask(this, updateListView, isLoginUser(),
                screenName, userUpdateType) {
            @Override
            protected void onSuccess(JsonNode responseNode) throws Exception {
                super.onSuccess(responseNode);

                if (loadMode != LoadMode.LOADMORE) {
                    // Re-set the adapter so the list scrolls back to the top.
                    updateListView.setAdapter(updateEntriesAdapter);
                }
            };
        };
        // Shows the loading state; the cache path below clears it with onRefreshComplete.
        updateListView.showLoadingState();

        if (isLoginUser()) {
            new SafeAsyncTask<BaseUpdateEntriesAdapter.UpdatesData>() {
                @Override
                public BaseUpdateEntriesAdapter.UpdatesData call() throws Exception {
                    // Reads on a background thread from the file named by the task.
                    return fileHelper.read(loadUserUpdatesTask.getFilename(),
                            BaseUpdateEntriesAdapter.UpdatesData.class);
                }

                @Override
                protected void onSuccess(BaseUpdateEntriesAdapter.UpdatesData updatesData) throws Exception {
                    // An empty cache falls back to a network refresh; otherwise the cached data is
                    // shown right away.
                    if (updatesData.getUpdateEntries().isEmpty()) {
                        loadUserUpdatesTask.execute(LoadMode.REFRESH);
                    } else {
                        updateEntriesAdapter.setImageDisplayPolicy(Utils.getLoadThumbnailPolicy(
                                prefHelper, networkHelper));
                        // The refresh time shown is the cache file's last-modified time, not when
                        // the screen opened.
                        updateListView.setRefreshTime(fileHelper.getFileLastModifiedTime(
                                loadUserUpdatesTask.getFilename(), true));
                        updateEntriesAdapter.setUpdatesData(updatesData);
                        updateEntriesAdapter.notifyDataSetChanged();
                        // Load-more is offered only when the cached data holds a max action time.
                        updateListView.enablePullLoad(updatesData.getMaxActionTimeInMs() != null);
                        updateListView.onRefreshComplete();
                    }
                }

                // A failed read only logs and shows a toast; no network refresh is started.
                protected void onException(Exception e) throws RuntimeException {
                    logger.e(e);
                    ToastUtil.show(getApplicationContext(), R.string.toast_load_error, Toast.LENGTH_SHORT);
                };
            }.execute();
        } else {
            loadUserUpdatesTask.execute(LoadMode.REFRESH);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(EXTRA_SCREEN_NAME, screenName);
        outState.putSerializable(EXTRA_USER_UPDATE_TYPE, userUpdateType);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void updateSkins(SkinMode skinMode) {
        Utils.updateViewBackgroundResource(findViewById(R.id.container), R.color.list_bg_color,
                R.color.color_6, skinMode);
        updateListView.updateSkins(skinMode);
        // Redraws the rows so they pick up the new skin.
        updateEntriesAdapter.notifyDataSetChanged();
    }

    protected abstract void initTopBar();

    protected abstract BaseUpdateEntriesAdapter createUpdateEntriesAdapter();

    protected void initViews() {
        initTopBar();

        updateListView = (XListView) findViewById(R.id.user_updates);
        // Both listeners rerun the one shared task; refresh goes through refreshPage so subclasses
        // can override it.
        updateListView.setOnRefreshListener(new XListView.OnRefreshListener() {

            public void onRefresh() {
                refreshPage();
            }
        });
        updateListView.setOnLoadMoreListener(new XListView.OnLoadMoreListener() {

            public void onLoadMore() {
                loadUserUpdatesTask.execute(LoadMode.LOADMORE);
            }
        });

    }

    protected void refreshPage() {
        loadUserUpdatesTask.execute(LoadMode.REFRESH);
    }

    protected boolean isLoginUser() {
        // Compares screen names, so it expects screenName to have been set by onLaunch.
        return screenName.equals(userService.getLoginUserInfo().getUser().getScreenName());
    }

    public void viewFullArticle(View view) {

        // The view's tag must be an Integer adapter position; the article built from that entry is
        // loaded through the page factory before its activity starts.
        ArticleInfo article = new ArticleInfo(updateEntriesAdapter.getItem(
                (Integer) view.getTag()).getItem());
        articlePageFactory.get().load(article);

        startActivity(BaseArticleActivity.createDefaultIntent(this, article));
    }

    public abstract void clickOnUser(View view);

    protected static void startFrom(Context context, String screenName,
            UserUpdateType userUpdateType) {
        // The activity to open comes from the update type's URI, with extras built by
        // createBundle.
        Utils.startActivity(context, userUpdateType.getUri(),
                createBundle(screenName, userUpdateType));
    }

    /**
     * Writes the same keys onLaunch reads, so callers can build extras for this screen.
     */
    public static Bundle createBundle(String screenName, UserUpdateType userUpdateType) {
        Bundle args = new Bundle();
        args.putString(EXTRA_SCREEN_NAME, screenName);
        args.putSerializable(EXTRA_USER_UPDATE_TYPE, userUpdateType);
        return args;
    }
}

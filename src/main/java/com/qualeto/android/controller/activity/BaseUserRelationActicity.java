/*
 * Shows a paged list of either the users a given user follows or that user's fans, chosen by a
 * relation type passed in the extras together with the user name. onAccessibleCreate builds the
 * list and runs LoadUserRelationsTask once, and each load-more runs that same task instance again,
 * which keeps its page counter between runs. A non-empty first page is cached to a file per
 * relation type and read back when the first-page request fails, while failures on later pages are
 * rethrown.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.UserListAdapter;
import com.qualeto.android.controller.task.ChangeRelationTask;
import com.qualeto.android.controller.task.QualetoAsyncTask;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.domain.mobile.MobileUserInfo;
import com.qualeto.model.service.JacksonMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

public abstract class BaseUserRelationActicity extends LoginAccessActivity {

    private static final String EXTRA_USER_PAGE_RELATION_TYPE = "type";
    private static final String EXTRA_USER_NAME = "userName";

    /**
     * Filled in onAccessibleCreate before initTopBar runs, so subclasses can look up the title
     * string for the current relation type there.
     */
    protected Map<UserPageRelationType, String> userPageRelationTypeNameMap;

    public static enum UserPageRelationType {
        FOLLOWINGS, FANS
    }

    protected UserPageRelationType userPageRelationType;
    private String userName;

    private UserListAdapter adapter;
    private LoadUserRelationsTask loadUserRelationTask;

    private XListView listView;

    @Inject
    private HttpHelper httpHelper;

    @Inject
    private FileHelper fileHelper;

    @Inject
    private JacksonMapper jacksonMapper;

    @Override
    protected void onAccessibleCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_list);
        listView = (XListView) findViewById(R.id.list_view);

        Bundle extras = getExtras(savedInstanceState);
        userPageRelationType = (UserPageRelationType) extras
                .getSerializable(EXTRA_USER_PAGE_RELATION_TYPE);
        userName = extras.getString(EXTRA_USER_NAME);
        // An anonymous HashMap subclass filled in its initializer; being a Serializable subclass,
        // it declares its own serialVersionUID.
        userPageRelationTypeNameMap = new HashMap<UserPageRelationType, String>() {
            private static final long serialVersionUID = -8376610633243120785L;

            {
                put(UserPageRelationType.FOLLOWINGS, getString(R.string.user_followings));
                put(UserPageRelationType.FANS, getString(R.string.user_fans));
            }
        };
        // Order matters: the name map and extras must be set before initTopBar, and initListView
        // needs listView from above.
        initTopBar();
        initListView();
        listView.enablePullRefresh(false);
        listView.enablePullLoad(true);

        // Created through an overridable factory so subclasses can swap in their own task; the
        // same instance then serves every later page.
        loadUserRelationTask = createLoadUserRelationTask();
        loadUserRelationTask.execute();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(EXTRA_USER_PAGE_RELATION_TYPE, userPageRelationType);
        outState.putString(EXTRA_USER_NAME, userName);
        super.onSaveInstanceState(outState);
    }

    protected LoadUserRelationsTask createLoadUserRelationTask(){
        return new LoadUserRelationsTask(this);
    }

    public void initListView() {
        // Load-more reruns the shared task, whose pageNumber decides which page is fetched next.
        listView.setOnLoadMoreListener(new XListView.OnLoadMoreListener() {

            public void onLoadMore() {
                loadUserRelationTask.execute();
            }
        });
        // The adapter is given the logged-in user, so userService must already hold login info
        // when this runs.
        adapter = new UserListAdapter(this, UserListAdapter.UserListType.RELATION, userService.getLoginUserInfo()
                .getUser(), imageLoader);
        listView.setAdapter(adapter);
    }

    @Override
    public void updateSkins(SkinMode skinMode) {
        super.updateSkins(skinMode);
        listView.updateSkins(skinMode);
        findViewById(R.id.container).setBackgroundResource(
                skinMode == SkinMode.DAY ? R.color.list_bg_color : R.color.color_6);
    }

    public void clickOnFollow(View view) {
        // The view carries the MobileUser as its default tag and a Boolean under user_info_tag;
        // both go to ChangeRelationTask, whose updateAdapter marks that user in the adapter.
        final MobileUser user = (MobileUser) view.getTag();
        new ChangeRelationTask(this) {

            @Override
            protected void updateAdapter() {
                adapter.updateFollowed(user);
            }
        }.execute(user.getName(), (Boolean) view.getTag(R.id.user_info_tag));
    };

    protected abstract void initTopBar();

    public void clickOnUser(View view) {
        // The view's tag must be a String, which is handed to BaseUserActivity.startFrom.
        BaseUserActivity.startFrom(this, (String) view.getTag());
    }

    protected class LoadUserRelationsTask extends QualetoAsyncTask<List<MobileUserInfo>> {
        protected LoadUserRelationsTask(Context context) {
            super(context);
        }

        private static final String USER_FOLLOWING_FILENAME = "user_following_info";
        private static final String USER_FANS_FILENAME = "user_fans_info";
        /**
         * Zero-based index of the next page to request, advanced in onFinally after each load.
         */
        private int pageNumber;
        /**
         * Total pages from the last successful response; stays 0 until one arrives, including when
         * page 0 came from the cache.
         */
        private int pageCount;

        /**
         * Sends the user name under key u and the page under key p, and picks the endpoint and
         * cache file by relation type.
         */
        public List<MobileUserInfo> call() throws Exception {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("u", userName);
            params.put("p", pageNumber);
            return userPageRelationType == UserPageRelationType.FOLLOWINGS ? getUserRelations(
                    "user/list/followings", params, USER_FOLLOWING_FILENAME)
                    : getUserRelations("user/list/fans/v2", params, USER_FANS_FILENAME);
        }

        @SuppressWarnings("unchecked")
        private List<MobileUserInfo> getUserRelations(String path, Map<String, Object> params,
                String filename) throws JacksonMapper.JacksonException, IOException {
            List<MobileUserInfo> result;
            try {
                JsonNode responseNode = httpHelper.get(path, params);
                pageCount = jacksonMapper.fromJson(responseNode, Integer.class,
                        "pageCount");
                result = jacksonMapper.fromJson(responseNode,
                        new TypeReference<ArrayList<MobileUserInfo>>() {
                        }, "userRelations");
            } catch (Exception e) {
                // Any failure is logged. Beyond the first page it is rethrown; on page 0 the
                // cached list is returned instead, for example the contents of user_fans_info when
                // the fans request fails.
                logger.e(e);
                if (pageNumber > 0) {
                    throw e;
                }
                result = fileHelper.read(filename,
                        new TypeReference<ArrayList<MobileUserInfo>>() {
                        });
            }
            return result;
        }

        @Override
        protected void onSuccess(List<MobileUserInfo> result) throws Exception {
            // Only a non-empty first page is written to the cache, so an empty answer never
            // overwrites a saved list; every page is appended to the adapter.
            if (!result.isEmpty() && pageNumber == 0) {
                if (userPageRelationType == UserPageRelationType.FOLLOWINGS) {
                    fileHelper.write(result, USER_FOLLOWING_FILENAME);
                } else {
                    fileHelper.write(result, USER_FANS_FILENAME);
                }
            }
            adapter.addUsers(result);
        };

        @Override
        protected void onFinally() throws RuntimeException {
            // Page 0 ends the refresh indicator and scrolls to the top; later pages end the
            // load-more indicator.
            if (pageNumber > 0) {
                listView.onLoadMoreComplete();
            } else {
                listView.onRefreshComplete();
                listView.setSelection(0);
            }
            // Turns off load-more after the last page: with pageCount 3, the run for pageNumber 2
            // gives 2 + 1 == 3.
            if (pageNumber + 1 == pageCount) {
                listView.enablePullLoad(false);
            }
            pageNumber++;
        };
    }
}

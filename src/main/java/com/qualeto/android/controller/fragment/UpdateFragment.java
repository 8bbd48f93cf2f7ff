/*
 * Shows a feed of update entries in a pull-to-refresh list and switches between a site feed and a
 * friends feed, chosen from a drop-down popup that only logged-in users can open. On each feed
 * switch, GetCurrentUpdatesTask first shows the copy cached in a file and falls back to a network
 * reload when that copy has no entries. Refresh and load-more gestures run whichever of the two
 * load tasks matches the current type. That type is held in updateTypeAdapter and is read by the
 * popup, the load-task choice, article creation and the comment handler.
 */
package com.qualeto.android.controller.fragment;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_9LWVAff.R;
import com.qualeto.android.config.MainApplication;
import com.qualeto.android.controller.ChangeCommentUpdatesCallback;
import com.qualeto.android.controller.CommentHandler;
import com.qualeto.android.controller.activity.CommentHandlerCreator;
import com.qualeto.android.controller.adapter.BaseUpdateEntriesAdapter;
import com.qualeto.android.controller.adapter.UpdateEntriesAdapter;
import com.qualeto.android.controller.adapter.UpdateTypeAdapter;
import com.qualeto.android.controller.task.AbstractLoadUpdatesTask;
import com.qualeto.android.controller.task.LoadSiteUpdatesTask;
import com.qualeto.android.controller.task.LoadUpdatesTask;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.domain.LoadMode;
import com.qualeto.android.model.domain.TopBarPopupItem;
import com.qualeto.android.model.domain.UnreadNotificationCount;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.XListView;

import org.codehaus.jackson.JsonNode;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;
import roboguice.util.SafeAsyncTask;

public class UpdateFragment extends RoboFragment implements ArticleInfoCreator,
        CommentHandlerCreator, NotificationUpdateCallback {

    private static final Logger logger = new Logger(UpdateFragment.class);

    @InjectView(R.id.update_list) private XListView updateInfoListView;

    @InjectView(R.id.top_bar) private RelativeLayout updateTopBar;

    @InjectView(R.id.title) private TextView title;

    @InjectView(R.id.triangle) private ImageView triangle;

    @InjectView(R.id.notice) private ImageView noticeImage;

    @InjectView(R.id.no_update_hint) private TextView noUpdateHint;
    
    /**
     * Built on the first showUpdateTypePopup call, so it stays null until a logged-in user opens
     * it.
     */
    private PopupWindow updateTypePopup;

    @Inject private FileHelper fileHelper;
    
    @Inject private PreferencesHelper prefHelper;

    @Inject private NetworkHelper networkHelper;
    
    @Inject private UserService userService;
    
    @Inject private LoadUserDetailInfoTask loadUserDetailInfoTask;

    private UpdateEntriesAdapter updateEntriesAdapter;
    
    private LoadUpdatesTask loadUpdatesTask;
    
    private LoadSiteUpdatesTask loadSiteUpdatesTask;

    private UpdateTypeAdapter updateTypeAdapter;
    
    /**
     * Reused for every feed switch; it reads the cache file of whatever type is current when it
     * starts.
     */
    private GetCurrentUpdatesTask getCurrentUpdatesTask;
    
    /**
     * Built on demand in clickOnComment; null until then and again after each feed switch.
     */
    private CommentHandler commentHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container , Bundle savedInstanceState){
        return inflater.inflate(R.layout.fragment_update, null);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // The arrow only signals the type popup, which showUpdateTypePopup opens only for
        // logged-in users.
        triangle.setVisibility(userService.isLoggedIn() ? View.VISIBLE : View.GONE);
        
        // Must exist before initUpdateInfoList, whose first loadUpdates call stores the current
        // type here.
        updateTypeAdapter = new UpdateTypeAdapter(getActivity());
        
        initUpdateInfoList();
    }
    
    @Override
    public void onResume() {
        triangle.setVisibility(userService.isLoggedIn() ? View.VISIBLE : View.GONE);
        // A logged-out user can no longer reach the popup, so a friends feed left selected is
        // replaced by the site feed, which also reloads its cached data.
        if(!userService.isLoggedIn() && UpdateTypeAdapter.FRIENDS_UPDATE.equals(updateTypeAdapter.getCurrentUpdateType())) {
            loadUpdates(UpdateTypeAdapter.SITE_UPDATE);
        }
        super.onResume();
    }

    private void initUpdateInfoList() {
        updateInfoListView.setOnRefreshListener(new XListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // The task is chosen when the gesture happens, so refreshes follow any later feed
                // switch.
                getCurrentLoadUpdateTask().execute(LoadMode.REFRESH);
            }

        });
        updateInfoListView.setOnLoadMoreListener(new XListView.OnLoadMoreListener() {
            
            @Override
            public void onLoadMore() {
                getCurrentLoadUpdateTask().execute(LoadMode.LOADMORE);
            }
        });
        
        updateEntriesAdapter = new UpdateEntriesAdapter(getActivity());
        // The adapter must be attached before any load runs, because the load tasks look it up
        // through the list view in onPreExecute.
        updateInfoListView.setAdapter(updateEntriesAdapter);

        loadUpdatesTask = new LoadUpdatesTask(getActivity(),
                updateInfoListView) {
            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                // The hint is hidden at the start of each load because updateHint only ever shows
                // it.
                noUpdateHint.setVisibility(View.GONE);
            }
            @Override
            protected void onSuccess(JsonNode result) throws Exception {
                super.onSuccess(result);
                // After the entries are merged, an empty list shows the friends-specific hint.
                updateHint(updatesData, R.string.no_friend_updates);
            }
        };
        // Tags this task with the friends type; the site task gets no such call here.
        loadUpdatesTask.setCurrentUpdateTypeItem(UpdateTypeAdapter.FRIENDS_UPDATE);
        loadSiteUpdatesTask = new LoadSiteUpdatesTask(getActivity(),
                updateInfoListView) {
            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                noUpdateHint.setVisibility(View.GONE);
            }
            @Override
            protected void onSuccess(JsonNode result) throws Exception {
                super.onSuccess(result);
                updateHint(updatesData, R.string.no_site_updates);
            }
        };
        // Created before the first loadUpdates call, which executes it; the site feed is the
        // initial one.
        getCurrentUpdatesTask = new GetCurrentUpdatesTask();
        loadUpdates(UpdateTypeAdapter.SITE_UPDATE);
    }
    
    /**
     * Shows the given hint only when the data holds no entries and leaves the hint as it is
     * otherwise.
     */
    private void updateHint(BaseUpdateEntriesAdapter.UpdatesData updatesData, int hintResId) {
        if(updatesData.getUpdateEntries().isEmpty()) {
            noUpdateHint.setText(hintResId);
            noUpdateHint.setVisibility(View.VISIBLE);
        }
    }

    private void loadUpdates(TopBarPopupItem updateType) {
        // Set first, because GetCurrentUpdatesTask.onPreExecute and getCurrentLoadUpdateTask read
        // the current type to pick the file and the load task.
        updateTypeAdapter.setCurrentUpdateType(updateType);
        // a comment handler writes the changes into the file of the type it was made for
        commentHandler = null;
        title.setText(updateType.getName());
        getCurrentUpdatesTask.execute();
    }
    
    private AbstractLoadUpdatesTask getCurrentLoadUpdateTask() {
        // Any type other than the site type maps to the friends task; for example, with
        // FRIENDS_UPDATE current this returns loadUpdatesTask.
        return UpdateTypeAdapter.SITE_UPDATE.equals(updateTypeAdapter.getCurrentUpdateType()) ? loadSiteUpdatesTask
                : loadUpdatesTask;
    }

    /**
     * Builds the popup once: a list bound to updateTypeAdapter inside a focusable window with
     * match-parent width and wrap-content height.
     */
    private void initUpdateTypesPopup() {
        View updateTypesLayout = getActivity().getLayoutInflater().inflate(
                R.layout.update_type_list, null);

        ListView updateTypesList = (ListView) updateTypesLayout
                .findViewById(R.id.update_types);

        updateTypesList.setAdapter(updateTypeAdapter);
        updateTypesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                TopBarPopupItem updateType = updateTypeAdapter.getItem(position);
                // Picking the type already shown only closes the popup; no reload runs.
                if (!updateType.equals(updateTypeAdapter
                        .getCurrentUpdateType())) {
                    loadUpdates(updateType);
                }
                // dismiss the popup after a short delay
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateTypePopup.dismiss();
                    }
                }, Constants.POPUP_WINDOW_DELAY_DISMISS_IN_MS);

            }
        });

        updateTypePopup = new PopupWindow(updateTypesLayout,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT, true);

        // A PopupWindow closes on outside touches only when it has a background drawable, so an
        // empty one is set alongside setOutsideTouchable.
        updateTypePopup.setBackgroundDrawable(new BitmapDrawable());
        updateTypePopup.setOutsideTouchable(true);
        updateTypePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Runs on every dismissal, whether from an item pick, a second tap in
                // showUpdateTypePopup or an outside touch, so the arrow returns to pointing down
                // in each case.
                triangle.setImageResource(R.drawable.triangle_down);
            }
        });
    }
    
    /**
     * Reads the cached feed of the current type from its file off the main thread and shows it. If
     * the cache yields no entries, it hands over to the current load task with RELOAD, so the
     * network is used only when nothing is cached.
     */
    private class GetCurrentUpdatesTask extends SafeAsyncTask<Void> {
        
        private BaseUpdateEntriesAdapter.UpdatesData storeData;
        
        private String filename;
        
        @Override
        protected void onPreExecute() throws Exception {
            filename = getCurrentLoadUpdateTask().getFilename();
            // Set before call runs, so a read that throws leaves onFinally with this instance
            // rather than one left over from an earlier switch.
            storeData = new BaseUpdateEntriesAdapter.UpdatesData();
        }

        @Override
        public Void call() throws Exception {
            storeData = fileHelper.read(filename, BaseUpdateEntriesAdapter.UpdatesData.class);
            return null;
        }

        @Override
        protected void onSuccess(Void result) throws Exception {
            // The file's modification time is shown as the last refresh time; this runs only when
            // the read succeeded.
            updateInfoListView.setRefreshTime(fileHelper.getFileLastModifiedTime(filename, true));
        }

        @Override
        protected void onException(Exception e) throws RuntimeException {
            // No message is shown; onFinally still runs and decides between showing the cache and
            // reloading.
            logger.e(e);
        }

        @Override
        protected void onFinally() throws RuntimeException {
            // onFinally runs after both success and failure, so this check covers a failed read
            // too.
            if(!storeData.getUpdateEntries().isEmpty()) {
                updateEntriesAdapter.setUpdatesData(storeData);
                updateEntriesAdapter.setImageDisplayPolicy(Utils.getLoadThumbnailPolicy(prefHelper, networkHelper));
                updateEntriesAdapter.notifyDataSetChanged();
                // Load-more needs a cursor, so it is offered only when the cached data carries a
                // max action time.
                updateInfoListView.enablePullLoad(storeData.getMaxActionTimeInMs() != null);
            } else {
                // Shows the loading state before a reload replaces the empty cache.
                updateInfoListView.showLoadingState();
                getCurrentLoadUpdateTask().execute(LoadMode.RELOAD);
            }
        }
    }
    
    /**
     * Toggles the popup for logged-in users and does nothing otherwise; the arrow flips up on
     * showing and back down through the dismiss listener.
     */
    public void showUpdateTypePopup() {
        if (userService.isLoggedIn()) {
            if (updateTypePopup == null) {
                initUpdateTypesPopup();
            }
            if (updateTypePopup.isShowing()) {
                updateTypePopup.dismiss();
            } else {
                updateTypePopup.showAsDropDown(updateTopBar, 0, 0);
                triangle.setImageResource(R.drawable.triangle_up);
            }
        }
    }
    
    @Override
    public ArticleInfo createArticleInfo(int itemLinePos) {
        // The site flag reflects the feed shown at call time, not the feed the entry was loaded
        // from.
        ArticleInfo articleInfo = new ArticleInfo(
                updateEntriesAdapter.getItem(itemLinePos).getItem());
        articleInfo.setSiteAppItem(UpdateTypeAdapter.SITE_UPDATE.equals(updateTypeAdapter.getCurrentUpdateType()));
        return articleInfo;
    }
    
    @Override
    public void updateNotificationCount() {
        // The unread count is held by the application object; the notice icon's visibility follows
        // it through Utils.setVisibilityByCount.
        UnreadNotificationCount unreadNotificationCount = ((MainApplication)getActivity().getApplication())
                .getUnreadNotificationCount();
        Utils.setVisibilityByCount(noticeImage, unreadNotificationCount.getNotificationCount());
    }
    
    @Override
    public void clickOnComment(View view) {
        // The handler's callback is bound to the current load task's file name when it is created;
        // loadUpdates clears it so the next click binds to the new type.
        if (commentHandler == null) {
            commentHandler = new CommentHandler(getActivity(), userService,
                    loadUserDetailInfoTask, new ChangeCommentUpdatesCallback(
                    fileHelper, updateEntriesAdapter,
                    getCurrentLoadUpdateTask().getFilename()));
        }
        commentHandler.clickOnComment(view);
    }
    
}

/*
 * Shows the comments on one item in two swipeable pages: page 0 for site comments and page 1 for
 * Weibo comments. Each page is a CommentListFragment from CommentFragmentAdapter, and its
 * LoadCommentsTask holds that page's sort order and total. The tab indicator starts from the
 * counts passed in as extras. Local changes (a deleted site comment, or a newly posted one
 * returned through onActivityResult) adjust the page 0 total and refresh the site tab count.
 * Leaving by the back key, by a right fling on page 0, or by clickOnBack hands the current totals
 * back to the caller as the result.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.google.inject.Inject;
import com.viewpagerindicator.TabPageIndicator;
import com.qualeto.android.SITE.app_9LWVAff.R;
import com.qualeto.android.controller.BaseCommentHandler;
import com.qualeto.android.controller.CommentHandler;
import com.qualeto.android.controller.adapter.CommentFragmentAdapter;
import com.qualeto.android.controller.adapter.CommentPopupMenuAdapter;
import com.qualeto.android.controller.adapter.CommentTabAdapter;
import com.qualeto.android.controller.adapter.PopupMenuAdapter;
import com.qualeto.android.controller.adapter.SiteCommentListAdapter;
import com.qualeto.android.controller.detector.ActivitySwitchListener;
import com.qualeto.android.controller.fragment.CommentListFragment;
import com.qualeto.android.controller.task.LoadCommentsTask;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.model.domain.CommentListType;
import com.qualeto.android.model.domain.Order;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ListPopupMenu;
import com.qualeto.model.domain.mobile.MobileComment;
import com.qualeto.model.domain.mobile.MobileCommentDetail;
import com.qualeto.model.domain.mobile.MobileSinaComment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.BooleanUtils;

import roboguice.inject.ContentView;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_comment_fragment)
public class CommentFragmentActivity extends TrackedRoboFragmentActivity {
    /**
     * Identifies the item whose comments are shown; it is passed to the fragment adapter and to
     * CommentActivity when composing or reposting.
     */
    @InjectExtra("itemId")
    private String itemId;

    /**
     * Site comment count supplied by the caller; used for the tab label, for picking the first
     * page, and as the value returned when the loaded total is 0.
     */
    @InjectExtra("numUsersCommentIt")
    private long numUsersCommentIt;

    /**
     * Weibo comment count supplied by the caller, used in the same three places as
     * numUsersCommentIt.
     */
    @InjectExtra("numWeiboCommentIt")
    private long numWeiboCommentIt;

    @InjectView(R.id.viewpager)
    private ViewPager viewPager;

    @InjectView(R.id.indicator)
    private TabPageIndicator indicator;

    /**
     * Icon showing the sort order of the visible page; it is updated on page change and on each
     * sort selection.
     */
    @InjectView(R.id.sort_by)
    private ImageView sortBy;

    /**
     * Anchor for the sort popup; it shows triangle_up while the popup is open and triangle_down
     * after any dismissal.
     */
    @InjectView(R.id.triangle)
    private ImageView triangle;

    @Inject
    private ActivityService activityService;

    @Inject
    private UserService userService;

    @Inject
    private LoadUserDetailInfoTask loadUserDetailInfoTask;

    private CommentFragmentAdapter commentFragmentAdapter;

    /**
     * Built on the first clickOnSort and reused after that; cleared in onDestroy.
     */
    private PopupWindow commentSortPopup;

    /**
     * Created on the first click on a site comment so the same callbacks serve every later click.
     */
    private CommentHandler commentHandler;

    /**
     * Consulted only while page 0 is showing (see dispatchTouchEvent).
     */
    private GestureDetector activitySwitchDetector;

    private CommentTabAdapter commentTabAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityService.add(this, false);

        // Counts are listed site first, then Weibo, which matches the pager positions 0 and 1.
        commentTabAdapter = new CommentTabAdapter(
                this,
                new LinearLayout.LayoutParams(
                        getResources().getDimensionPixelSize(R.dimen.comment_tab_width),
                        getResources().getDimensionPixelSize(R.dimen.comment_tab_view_content_height)
                ),
                Arrays.asList(numUsersCommentIt, numWeiboCommentIt),
                imageLoader
        );

        indicator.setTabAdapter(commentTabAdapter);

        commentFragmentAdapter = new CommentFragmentAdapter(getSupportFragmentManager(), itemId);

        viewPager.setAdapter(commentFragmentAdapter);

        // Binds the indicator to the pager after the pager has its adapter, so the tabs reflect
        // its pages.
        indicator.setViewPager(viewPager);

        // Opens on the Weibo page only when there are no site comments but some Weibo ones. For
        // example, counts 0 and 5 give page 1, while 0 and 0 or 3 and 0 give page 0.
        viewPager.setCurrentItem(
                (numUsersCommentIt == 0 && numWeiboCommentIt != 0) ? 1 : 0
        );

        // The listener is set through the indicator, which drives the pager.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // On each page change the sort icon is resynced from that page's task: TIME_DESC
                // shows the time icon, and any other order shows the hot icon.
                CommentListFragment fragment = commentFragmentAdapter.getItem(position);
                LoadCommentsTask<?, ?> loadCommentsTask = fragment.getLoadCommentsTask();

                sortBy.setImageResource(
                        loadCommentsTask.getOrd() == Order.TIME_DESC ? R.drawable.ic_sort_by_time : R.drawable.ic_sort_by_hot
                );
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // A right fling behaves like the back button; this detector only sees touches while page 0
        // is showing.
        activitySwitchDetector = new GestureDetector(getApplicationContext(), new ActivitySwitchListener(
                getApplicationContext()) {
            @Override
            protected boolean onFlingRight() {
                clickOnBack(null);
                return true;
            }
        });
    }

    public void clickOnSort(View view) {
        if (commentSortPopup == null) {
            // Inflated with no parent because the popup window hosts the layout.
            View layout = getLayoutInflater().inflate(R.layout.sort_popup, null);
            commentSortPopup = new PopupWindow(layout,
                    getResources().getDimensionPixelSize(R.dimen.sort_popup_width),
                    getResources().getDimensionPixelSize(R.dimen.sort_popup_height));
            // Focusable plus outside-touchable, together with a non-null background drawable, lets
            // a touch outside the popup or the back key dismiss it.
            commentSortPopup.setFocusable(true);
            commentSortPopup.setOutsideTouchable(true);
            commentSortPopup.setBackgroundDrawable(new BitmapDrawable());
            commentSortPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    triangle.setImageResource(R.drawable.triangle_down);
                }
            });
        }

        // The x offset lines up the popup's right edge with the triangle's right edge, 2 px
        // further right. For example, a 40 px triangle and a 200 px popup give -158. The y offset
        // lifts it by a third of the top bar height, so 48 px gives -16.
        commentSortPopup.showAsDropDown(
                triangle,
                triangle.getWidth() - commentSortPopup.getWidth() + 2,
                -getResources().getDimensionPixelSize(R.dimen.top_bar_height) / 3
        );

        triangle.setImageResource(R.drawable.triangle_up);
    }

    /**
     * Handler for the items in the sort popup. Each item's tag must be the name of an Order
     * constant, or valueOf throws IllegalArgumentException.
     */
    public void selectSort(View view) {
        // Posted to the main thread so the popup closes 50 ms after the tap, while the steps below
        // run at once.
        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        commentSortPopup.dismiss();
                    }
                },
                50
        );

        Order ord = Order.valueOf((String) view.getTag());

        sortBy.setImageResource(ord.getImageResId());

        // Only the visible page reloads with the new order; the other page keeps its own task and
        // order.
        LoadCommentsTask<?, ?> loadCommentsTask = commentFragmentAdapter.getItem(viewPager.getCurrentItem()).getLoadCommentsTask();
        loadCommentsTask.execute(ord);
    }

    public void clickOnComment(View view) {
        // On the Weibo page the tag holds a MobileSinaComment, and the menu offers repost or
        // cancel. The cancel item has no action of its own in onMenuItemClicked.
        if (viewPager.getCurrentItem() == 1) {
            final MobileSinaComment detail = (MobileSinaComment) view.getTag();

            final List<Integer> menuResIds = new ArrayList<Integer>();
            menuResIds.add(R.string.menu_item_name_repost);
            menuResIds.add(R.string.menu_item_name_cancel);

            ListPopupMenu<Integer> menuListDialog = new ListPopupMenu<Integer>(this, null) {
                @Override
                protected PopupMenuAdapter<Integer> createAdapter(Context context) {
                    return new CommentPopupMenuAdapter(context, menuResIds, null);
                }

                @Override
                protected void onMenuItemClicked(View v, int position) {
                    Integer stringResId = getTagContent(v);

                    if (stringResId.equals(R.string.menu_item_name_repost)) {
                        // Reposting opens CommentActivity for this item, passing the Weibo
                        // comment's screen name, content and Weibo name.
                        CommentActivity.startFrom(
                                CommentFragmentActivity.this,
                                itemId,
                                detail.getQualetoScreenName(),
                                detail.getContent(),
                                detail.getWeiboName()
                        );
                    }
                }
            };
            menuListDialog.show();
        } else {
            // On the site page, like and delete actions go through CommentHandler, and its
            // callbacks update page 0's data in place.
            if (commentHandler == null) {
                commentHandler = new CommentHandler(
                        this,
                        userService,
                        loadUserDetailInfoTask,
                        new BaseCommentHandler.CommentOperationCallback() {
                            @Override
                            public void onCommentLiked(MobileCommentDetail detail) {
                                // Toggles the like flag and moves the count the same way: becoming
                                // liked adds 1, and unliking subtracts 1. For example, 7 not liked
                                // becomes 8 liked.
                                detail.setLikedByLogin(!detail.isLikedByLogin());

                                long likeCount = detail.getLikeCount();

                                detail.setLikeCount(
                                        likeCount + BooleanUtils.toInteger(detail.isLikedByLogin(), 1, -1)
                                );

                                // Only the site list is refreshed, because likes are handled only
                                // for page 0 comments.
                                commentFragmentAdapter.getItem(0).getSiteCommentListAdapter().notifyDataSetChanged();
                            }

                            @Override
                            public void onCommentDeleted(String commentId) {
                                // Removes the comment from the list and lowers the task's total by
                                // one. It then pushes that total to the site tab and shows the
                                // empty hint once the total reaches 0.
                                CommentListFragment commentListFragment = commentFragmentAdapter.getItem(0);

                                commentListFragment.getSiteCommentListAdapter().removeComment(commentId);

                                commentListFragment.getLoadCommentsTask().updateTotalBy(-1);

                                commentTabAdapter.setCommentCount(
                                        CommentListType.QUALETO,
                                        commentListFragment.getLoadCommentsTask().getTotal()
                                );

                                // The indicator must be told to redraw for the new tab count to
                                // appear.
                                indicator.notifyDataSetChanged();

                                if (commentListFragment.getLoadCommentsTask().getTotal() == 0) {
                                    commentListFragment.getNoCommentHint().setVisibility(View.VISIBLE);
                                }
                            }
                        }
                );
            }

            commentHandler.clickOnComment(view);
        }
    }

    public void clickOnUser(View view) {
        String screenName = (String) view.getTag();

        // A null tag is ignored, so views without a screen name do nothing.
        if (screenName != null) {
            UserActivity.startFrom(this, screenName);
        }
    }

    /**
     * Opens the composer for this item. A RESULT_OK with request code 21 is what onActivityResult
     * treats as a new site comment.
     */
    public void comment(View view) {
        CommentActivity.startFrom(this, itemId);
    }

    public void clickOnBack(View view) {
        Intent intent = new Intent(this, ArticleActivity.class);

        // A total of 0 falls back to the count passed in. For example, passed 4 and total 0
        // returns 4, while total 6 returns 6. The Weibo count below follows the same rule.
        long newNumUsersCommentIt = commentFragmentAdapter.getItem(0).getLoadCommentsTask().getTotal();

        intent.putExtra(
                "numUsersCommentIt",
                newNumUsersCommentIt == 0 ? numUsersCommentIt : newNumUsersCommentIt
        );

        long newNumWeiboCommentIt = commentFragmentAdapter.getItem(1).getLoadCommentsTask().getTotal();
        intent.putExtra(
                "numWeiboCommentIt",
                newNumWeiboCommentIt == 0 ? numWeiboCommentIt : newNumWeiboCommentIt
        );

        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Acts on key release only, so one back press finishes the activity once; the event is
        // still passed to super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            clickOnBack(null);
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Because super is not called, the view hierarchy and fragment state are not saved either.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Intentionally saves no state.
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Switches to page 0 and puts the returned comment at the top of the site list. It builds
        // the comment from the commentId and comment extras, the logged-in user and the current
        // time.
        if (resultCode == RESULT_OK && requestCode == 21) {
            viewPager.setCurrentItem(0);

            CommentListFragment commentListFragment = commentFragmentAdapter.getItem(0);

            SiteCommentListAdapter commentListAdapter = commentListFragment.getSiteCommentListAdapter();

            // The adapter can be null, and in that case nothing is inserted and the counts are
            // left unchanged.
            if (commentListAdapter != null) {
                commentListFragment.getNoCommentHint().setVisibility(View.GONE);

                commentListAdapter.addFirstComment(
                        new MobileCommentDetail(
                                new MobileComment(
                                        data.getStringExtra("commentId"),
                                        userService.getLoginUserInfo().getUser(),
                                        null,
                                        data.getStringExtra("comment"),
                                        Utils.now(),
                                        null
                                ),
                                0L,
                                false
                        )
                );

                // Scrolls to the top so the new comment is visible, then raises the total by one
                // and refreshes the site tab.
                commentListFragment.getListView().setSelection(0);

                commentListFragment.getLoadCommentsTask().updateTotalBy(1);

                commentTabAdapter.setCommentCount(
                        CommentListType.QUALETO,
                        commentListFragment.getLoadCommentsTask().getTotal()
                );

                indicator.notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On page 0 the fling detector sees each touch first and consumes a right fling. On page 1
        // touches go straight through, so swipes there are left to the pager and its views.
        if (viewPager.getCurrentItem() == 0) {
            if (activitySwitchDetector.onTouchEvent(ev)) {
                return true;
            } else {
                return super.dispatchTouchEvent(ev);
            }
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops the handler, adapter and popup references when the activity is destroyed.
        commentHandler = null;
        commentFragmentAdapter = null;
        commentSortPopup = null;
    }

    public static final void startFrom(
            Context context,
            String itemId,
            long numUsersCommentIt,
            long numWeiboCommentIt
    ) {
        Intent intent = new Intent(context, CommentFragmentActivity.class);
        intent.putExtra("itemId", itemId);
        intent.putExtra("numUsersCommentIt", numUsersCommentIt);
        intent.putExtra("numWeiboCommentIt", numWeiboCommentIt);
        ((Activity) context).startActivityForResult(intent, R.id.request_code_comment_fragment_activity);
    }
}

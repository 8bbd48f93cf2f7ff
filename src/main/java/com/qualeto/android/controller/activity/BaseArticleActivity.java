/*
 * Shows one article in an abstract activity. It reads the article info and index from the launch
 * extras or the saved state, takes an ArticlePage from the factory, puts it inside the container,
 * and wires up the bottom menu (back, comment, like, share, more). Every touch goes to two gesture
 * detectors: one slides the menu in or out, and the other turns flings into comment or back. The
 * article view is recorded over the network when a connection exists; otherwise its id is held and
 * merged into a file when the user goes back. The share and more dialogs are built on first use
 * and then reused, and subclasses choose which share items to leave out.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.ShareItemsAdapter;
import com.qualeto.android.controller.detector.ActivitySwitchListener;
import com.qualeto.android.controller.detector.BarsDisplayListener;
import com.qualeto.android.controller.task.AddPromptTask;
import com.qualeto.android.controller.task.LikeArticleTask;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.controller.task.RecordArticleViewTask;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.domain.ShareItemResource;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.domain.UserDetailInfo;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.model.service.ArticlePageFactory;
import com.qualeto.android.model.service.ImageDownloadService;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ArticleMoreDialog;
import com.qualeto.android.view.ArticlePage;
import com.qualeto.android.view.FadeDialog;
import com.qualeto.android.view.PageWebView;
import com.qualeto.android.view.UserPromptDialogBuilder;
import com.qualeto.model.domain.mobile.MobilePrompt;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;
import com.qualeto.model.service.JacksonMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.type.TypeReference;

public abstract class BaseArticleActivity extends TrackedRoboActivity {

    /**
     * The same two keys are used for the launch extras and for onSaveInstanceState, so onCreate
     * reads them the same way in both cases.
     */
    private static final String EXTRA_ARTICLE_INFO = "articleInfo";
    private static final String EXTRA_INDEX = "index";

    /**
     * Added to the result intent's flags in back only once the article content has loaded, so the
     * caller can tell the article was read.
     */
    public static final int FLAG_READ_ARTICLE = 1;

    private static final Logger logger = new Logger(BaseArticleActivity.class);

    @Inject
    private ArticlePageFactory articlePageFactory;

    @Inject
    private ImageDownloadService imageDownloadService;

    @Inject
    private FileHelper fileHelper;
    @Inject
    private NetworkHelper networkHelper;
    @Inject
    private RecordArticleViewTask recordArticleViewTask;
    @Inject
    private DisplayMetrics displayMetrics;

    /**
     * This object is changed in place by updateArticleInfoAndDisplay, and both updateSkins and the
     * result intent read it afterwards.
     */
    protected ArticleInfo articleInfo;
    protected int index;

    protected ArticlePage articlePage;
    private RelativeLayout container;
    private GestureDetector barsDisplayDetector;
    private GestureDetector activitySwitchDetector;

    /**
     * Holds ids whose view could not be recorded because the device was offline; saveViewRecords
     * writes them to a file.
     */
    private Set<String> missedRecordItemIds;

    private LinearLayout bottomMenu;
    private ImageView back;
    private TextView comment;
    private TextView like;
    private ImageView share;
    private ImageView more;
    private Animation slideFromBottom;
    private Animation slideOutToBottom;

    private FadeDialog shareDialog;

    /**
     * Created lazily by getResultIntent, so subclasses and back add to the same instance.
     */
    protected Intent resultIntent;

    @Inject
    protected UserService userService;

    @Inject
    private LoadUserDetailInfoTask loadUserDetailInfoTask;

    @Inject
    protected ActivityService activityService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article);

        Bundle extras = getExtras(savedInstanceState);
        articleInfo = extras.getParcelable(EXTRA_ARTICLE_INFO);
        // createDefaultIntent does not put an index, so an article started through it reads 0
        // here, because getInt falls back to 0 for a missing key.
        index = extras.getInt(EXTRA_INDEX);

        container = (RelativeLayout) findViewById(R.id.container);
        bottomMenu = (LinearLayout) findViewById(R.id.bottom_menu_layout);
        back = (ImageView) findViewById(R.id.back);
        comment = (TextView) findViewById(R.id.comment);
        like = (TextView) findViewById(R.id.like);
        share = (ImageView) findViewById(R.id.share);
        more = (ImageView) findViewById(R.id.more);

        slideFromBottom = AnimationUtils.loadAnimation(this, R.anim.slide_from_bottom);
        slideOutToBottom = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom);

        activityService.add(this, false);

        // The page loads the article only when it has no item id yet; onDestroy calls reset on the
        // factory as its counterpart.
        articlePage = articlePageFactory.get();
        articlePage.updateSkins(imageLoader.skinMode());
        if (articlePage.getItemId() == null) {
            articlePage.load(articleInfo);
        }
        articlePage.setActivity(this);

        // Index 0 makes the page the first child, so the bottom menu and other siblings draw on
        // top of it; onDestroy removes it by that same index.
        container.addView(articlePage, 0, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        articlePage.getWebView().setReachBottomListener(new PageWebView.OnReachBottomListener() {
            
            @Override
            public void onReach() {
                showMenu();
            }
        });

        // The set is created before the check, so saveViewRecords never finds it null even when
        // the view was recorded online.
        missedRecordItemIds = new HashSet<String>();
        if (networkHelper.isConnected()) {
            recordArticleViewTask.execute(articleInfo.getItemId());
        } else {
            missedRecordItemIds.add(articleInfo.getItemId());
        }

        // The tag tracks the menu's logical visibility for showMenu, hideMenu and the menu key. It
        // has to be set before any touch arrives, because those methods unbox it as an Integer.
        bottomMenu.setTag(View.VISIBLE);
        barsDisplayDetector = new GestureDetector(getApplicationContext(), new BarsDisplayListener(getApplicationContext()) {

            @Override
            public boolean isViewReachBoundary() {
                WebView webView = articlePage.getWebView();
                // Compares the content height, scaled by the zoom, with the bottom edge of the
                // visible area. For example, height 1000 at scale 1.5 gives 1500, and scrollY 1000
                // plus height 500 also gives 1500, so the view counts as at the bottom.
                return webView.getContentHeight() * webView.getScale() <= webView.getScrollY() + webView.getHeight();
            }

            @Override
            public void showBars() {
                showMenu();
            }

            @Override
            public void hideBars() {
                hideMenu();
            }
        });

        // A left fling opens the comment screen and a right fling behaves like the back button,
        // finishing with a result.
        activitySwitchDetector = new GestureDetector(getApplicationContext(), new ActivitySwitchListener(getApplicationContext()) {

            protected boolean onFlingLeft() {
                comment(null);
                return true;
            }

            protected boolean onFlingRight() {
                back(null);
                return true;
            }
        });


    }

    /**
     * Receives each icon resource id from share_items_icon; returning true drops that entry from
     * the share grid.
     */
    protected abstract boolean shouldOmitShareItem(int shareResourceId);

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(EXTRA_ARTICLE_INFO, articleInfo);
        outState.putInt(EXTRA_INDEX, index);
        super.onSaveInstanceState(outState);
    }

    /**
     * The detector is cleared and the page is detached from the container before the factory is
     * reset.
     */
    @Override
    protected void onDestroy() {
        barsDisplayDetector = null;
        container.removeViewAt(0);
        articlePageFactory.reset();
        // The count is read before remove(this), so this activity is still included when the image
        // download service is cleaned.
        if (activityService.getCount(BaseArticleActivity.class) == 1) {
            imageDownloadService.clean();
        }
        activityService.remove(this);
        super.onDestroy();
    }

    protected Intent getResultIntent() {
        if (resultIntent == null) {
            resultIntent = new Intent();
        }
        return resultIntent;

    }

    /**
     * The item id and the read flag are added only when the content has loaded. Missed view
     * records are saved before finish, because saveViewRecords is called only from here.
     */
    public void back(View view) {
        Intent intent = getResultIntent();
        if (articlePage.isContentLoaded()) {
            intent.putExtra("itemId", articleInfo.getItemId());
            intent.addFlags(FLAG_READ_ARTICLE);
        }
        setResult(Activity.RESULT_OK, intent);
        saveViewRecords();
        finish();
    }

    /**
     * Passes the current comment counts to the comment screen; the request code lets the returning
     * result be matched to this call.
     */
    public void comment(View view) {
        Bundle extras = new Bundle();
        extras.putString("itemId", articleInfo.getItemId());
        extras.putLong("numUsersCommentIt", articleInfo.getNumUsersCommentIt());
        extras.putLong("numWeiboCommentIt", articleInfo.getNumWeiboCommentIt());
        Utils.startActivityForResult(BaseArticleActivity.this, R.string.uri_comment_fragment_component, extras, R.id.request_code_comment_fragment_activity);
    }

    /**
     * A logged-in user who has not yet liked the article gets a one-time hint first if
     * FIRST_ITEM_LIKE is not among their prompts. Otherwise, and in every other case,
     * LikeArticleTask runs at once.
     */
    public void like(View view) {
        if (userService.isLoggedIn() && !articleInfo.isLikedByLoginUser()) {
            loadUserDetailInfoTask.execute(this, false, new LoadUserDetailInfoTask.LoadCallback() {

                @Override
                protected void onSuccess(final Context activity, UserDetailInfo userDetailInfo) {
                    if (!userDetailInfo.getPrompts().contains(MobilePrompt.FIRST_ITEM_LIKE)) {
                        new UserPromptDialogBuilder(activity, R.string.first_action_hint_like_article) {

                            @Override
                            public void onClickButton1() {
                                // The like and the prompt record happen only when button 1 is
                                // pressed; any other way of closing the hint starts neither task.
                                new LikeArticleTask(BaseArticleActivity.this, articlePage, articleInfo).execute();
                                new AddPromptTask(activity).execute(MobilePrompt.FIRST_ITEM_LIKE);
                            }
                        }.show();
                    } else {
                        new LikeArticleTask(BaseArticleActivity.this, articlePage, articleInfo).execute();
                    }
                }
            });
        } else {
            new LikeArticleTask(this, articlePage, articleInfo).execute();
        }
    }
    
    /**
     * Builds the launch intent with only the article info; the index is left unset.
     */
    public static Intent createDefaultIntent(Context context, ArticleInfo articleInfo) {
        Bundle extras = new Bundle();
        extras.putParcelable(EXTRA_ARTICLE_INFO, articleInfo);
        return Utils.createIntent(context, R.string.uri_article_component, extras);
    }

    /**
     * Read from the application's manifest meta-data the first time the share dialog is built, and
     * later passed to the WeChat share calls.
     */
    protected String weixinAppId;

    /**
     * Sharing needs the loaded content, because clickOnShareItem reads the article from stored
     * files.
     */
    public void share(View view) {
        if (!articlePage.isContentLoaded()) {
            ToastUtil.show(this, R.string.toast_wait_article_loaded, Toast.LENGTH_SHORT);
            return;
        }
        if (shareDialog == null) {
            try {
                ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                weixinAppId = applicationInfo.metaData.getString("WEIXIN_APP_ID");
            } catch (PackageManager.NameNotFoundException e) {
                // A missing own package is turned into an unchecked exception instead of being
                // handled.
                throw new RuntimeException(e);
            }

            int[] location = new int[2];
            view.getLocationOnScreen(location);
            ImageView shareView = (ImageView) view.findViewById(R.id.share);

            // The anchor x is the horizontal center of the share icon. For example, a screen x of
            // 600 and a width of 80 give 640.
            shareDialog = new FadeDialog(this, location[0] + shareView.getWidth() / 2, view.getHeight()) {
                private ShareItemsAdapter shareItemsAdapter;

                @Override
                protected View getView() {
                    GridView shareItems = new GridView(BaseArticleActivity.this);
                    int padding = BaseArticleActivity.this.getResources().getDimensionPixelOffset(R.dimen.share_grid_view_padding);
                    shareItems.setPadding(0, padding, 0, padding);
                    List<ShareItemResource> shareItemResources = getShareItems();
                    shareItemsAdapter = new ShareItemsAdapter(BaseArticleActivity.this, shareItemResources);
                    shareItems.setAdapter(shareItemsAdapter);
                    shareItemsAdapter.setSkinMode(imageLoader.skinMode());

                    // The grid width is the screen width times DIALOG_WIDTH_RATIO, truncated to an
                    // int and split into four equal columns.
                    int width = (int) (displayMetrics.widthPixels * Constants.DIALOG_WIDTH_RATIO);
                    shareItems.setColumnWidth(width / 4);
                    shareItems.setNumColumns(4);
                    shareItems.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    return shareItems;
                }
                
                // On a skin change the adapter receives the new mode and is told to redraw, so the
                // items pick up day or night resources.
                @Override
                protected void updateResources(SkinMode skinMode) {
                    super.updateResources(skinMode);
                    shareItemsAdapter.setSkinMode(skinMode);
                    shareItemsAdapter.notifyDataSetChanged(); 
                }
            };
        }
        shareDialog.show(imageLoader.skinMode());
    }

    /**
     * Built on the first tap of more and reused after that, like shareDialog.
     */
    private ArticleMoreDialog moreDialog;

    public void more(View view) {
        if (!articlePage.isContentLoaded()) {
            ToastUtil.show(this, R.string.toast_wait_article_loaded, Toast.LENGTH_SHORT);
            return;
        }
        if (moreDialog == null) {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            ImageView moreView = (ImageView) view.findViewById(R.id.more);

            // The anchor y is the distance from the bottom of the screen to the top of the tapped
            // view. For example, height 1920 and location[1] 1800 give 120.
            moreDialog = new ArticleMoreDialog(this, location[0] + moreView.getWidth() / 2, displayMetrics.heightPixels - location[1], displayMetrics.widthPixels,
                    prefHelper) {

                @Override
                public void updateView(SkinMode skinMode) {
                    // Skin changes are skipped once the page is destroyed. Otherwise the web view,
                    // the page and this activity's own bars are all updated.
                    if (!articlePage.isDestroyed()) {
                        articlePage.updateWebViewSkin(skinMode);
                        articlePage.updateSkins(skinMode);
                        BaseArticleActivity.this.updateSkins(skinMode);
                    }
                }

                @Override
                protected void updateTextSize(float fontSize) {
                    // The font size is in sp and is converted to pixels with the display metrics.
                    // For example, 16sp at a scaled density of 2 gives 32 pixels.
                    float textSizePixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fontSize, displayMetrics);
                    articlePage.updateFontSize(textSizePixels);
                }

            };
        }
        moreDialog.show(imageLoader.skinMode());
    }

    public void clickOnShareItem(View view) {
        // The view's tag is unboxed as an Integer and matched against share item name string ids.
        int actionResource = (Integer) view.getTag();
        if (actionResource == R.string.sina_weibo) {
            // The two Weibo targets go to BaseShareActivity with just the item id and do not need
            // the stored article text.
            BaseShareActivity.startFrom(this, MobileSocialConnectApp.SINA, articleInfo.getItemId());
        } else if (actionResource == R.string.qq_weibo) {
            BaseShareActivity.startFrom(this, MobileSocialConnectApp.QQ, articleInfo.getItemId());
        } else {

            String article;
            try {
                // Any other target needs the article text stored on disk. If it cannot be read, a
                // toast is shown and the method returns before the dialog is dismissed, so the
                // dialog stays open.
                article = fileHelper.readAsString(Utils.filePath(getString(R.string.path_article_filename), articleInfo.getItemId()), false);
            } catch (IOException e) {
                ToastUtil.show(this, R.string.toast_load_error, Toast.LENGTH_SHORT);
                return;
            }

            if (actionResource == R.string.share_sms) {
                // The first argument to createShareContent differs per channel: 134 for SMS, 300
                // for email and 280 for the system send chooser.
                String content2Share = Utils.createShareContent(134, article, articleInfo);
                Uri uri = Uri.parse("smsto:");
                Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);
                sendIntent.putExtra("sms_body", content2Share);
                // resolveActivity returns null when no installed app handles the intent, and in
                // that case a toast is shown instead of starting it.
                if (getPackageManager().resolveActivity(sendIntent, 0) != null) {
                    startActivity(sendIntent);
                } else {
                    ToastUtil.show(getApplicationContext(), getString(R.string.no_app_found, "短信"), Toast.LENGTH_SHORT);
                }
            } else if (actionResource == R.string.share_email) {
                String content2Share = Utils.createShareContent(300, article, articleInfo);
                Uri uri = Uri.parse("mailto:");
                Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, articleInfo.getTitle());
                sendIntent.putExtra(Intent.EXTRA_TEXT, content2Share);
                if (getPackageManager().resolveActivity(sendIntent, 0) != null) {
                    startActivity(sendIntent);
                } else {
                    ToastUtil.show(getApplicationContext(), getString(R.string.no_app_found, "邮件"), Toast.LENGTH_SHORT);
                }

            } else if (actionResource == R.string.share_more) {
                String content2Share = Utils.createShareContent(280, article, articleInfo);
                Utils.startActionSend(BaseArticleActivity.this, articleInfo.getItemId(), articleInfo.getTitle(), content2Share);
            } else {
                // The WeChat targets also need the article's image URLs, which are read from a
                // stored data file; a read failure shows a toast and leaves the dialog open.
                List<String> imageUrls;
                try {
                    imageUrls = fileHelper.read(Utils.filePath(getString(R.string.path_article_image_data_filename), articleInfo.getItemId()),
                            new TypeReference<List<String>>() {}, "imageUrls");
                } catch (JacksonMapper.JacksonException e) {
                    ToastUtil.show(this, R.string.toast_load_error, Toast.LENGTH_SHORT);
                    return;
                }
                
                // scene 0: chat session, scene 1: timeline
                if (actionResource == R.string.share_weixin) {
                    Utils.shareToWeixin(this, 0, weixinAppId, articleInfo, article, imageUrls);
                } else if (actionResource == R.string.share_pengyouquan) {
                    Utils.shareToWeixin(this, 1, weixinAppId, articleInfo, article, imageUrls);
                }
            }

        }
        // Reached only by branches that did not return early, so a successful pick closes the
        // dialog.
        shareDialog.dismiss();
    }

    /**
     * The icon and name arrays are parallel and matched by index. The loop length comes from the
     * name array, and omission is decided by the icon id.
     */
    private List<ShareItemResource> getShareItems() {
        Resources resources = getResources();
        TypedArray iconTypedArray = resources.obtainTypedArray(R.array.share_items_icon);
        TypedArray nameTypedArray = resources.obtainTypedArray(R.array.share_items_name);
        int length = nameTypedArray.length();
        List<ShareItemResource> shareItemResources = new ArrayList<ShareItemResource>(length);
        for (int i = 0; i < length; i++) {
            int iconResId = iconTypedArray.getResourceId(i, 0);
            if (!shouldOmitShareItem(iconResId)) {
                int nameResId = nameTypedArray.getResourceId(i, 0);
                shareItemResources.add(new ShareItemResource(iconResId, nameResId));
            }
        }
        // TypedArray objects must be recycled after use; both are recycled once the loop no longer
        // needs them.
        iconTypedArray.recycle();
        nameTypedArray.recycle();
        return shareItemResources;
    }

    /**
     * The tag check stops the slide animation from replaying while the menu is already shown;
     * hideMenu uses the mirror check.
     */
    private void showMenu() {
        if ((Integer) bottomMenu.getTag() == View.INVISIBLE) {
            bottomMenu.setTag(View.VISIBLE);
            Utils.startAnimation(bottomMenu, slideFromBottom, View.VISIBLE);
        }
    }

    private void hideMenu() {
        if ((Integer) bottomMenu.getTag() == View.VISIBLE) {
            bottomMenu.setTag(View.INVISIBLE);
            Utils.startAnimation(bottomMenu, slideOutToBottom, View.INVISIBLE);
        }
    }

    public TextView getLike() {
        return like;
    }

    /**
     * Each event reaches both detectors before normal dispatch, so gestures are seen even when the
     * web view consumes the touch. The detectors' return values are ignored.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        barsDisplayDetector.onTouchEvent(ev);
        activitySwitchDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Writes the new like state and counts into articleInfo, then refreshes the like icon for the
     * current skin. A like count of zero shows as empty text, while the comment count is always
     * shown, taken from getNumComments.
     */
    public void updateArticleInfoAndDisplay(boolean isLike, long numUsersLikeIt, long numUsersCommentIt, long numWeiboCommentIt) {
        articleInfo.setLikedByLoginUser(isLike);
        articleInfo.setNumUsersLikeIt(numUsersLikeIt);
        articleInfo.setNumUsersCommentIt(numUsersCommentIt);
        articleInfo.setNumWeiboCommentIt(numWeiboCommentIt);

        if (articleInfo.isLikedByLoginUser()) {
            Utils.updateViewBackgroundResource(like, R.drawable.article_like, R.drawable.article_like_night, imageLoader.skinMode());
        } else {
            Utils.updateViewBackgroundResource(like, R.drawable.article_dislike, R.drawable.article_dislike_night, imageLoader.skinMode());
        }
        like.setText(articleInfo.getNumUsersLikeIt() == 0 ? "" : String.valueOf(articleInfo.getNumUsersLikeIt()));
        comment.setText(String.valueOf(articleInfo.getNumComments()));
    }

    @Override
    public void updateSkins(SkinMode skinMode) {
        Utils.updateViewBackgroundColor(container, R.color.list_bg_color, R.color.color_6, skinMode);
        Utils.updateViewBackgroundResource(bottomMenu, R.drawable.article_bottom_menu_bg, R.drawable.article_bottom_menu_bg_night, skinMode);
        Utils.updateImageResource(back, R.drawable.bottombar_back, R.drawable.bottombar_back_night, skinMode);
        Utils.updateViewBackgroundResource(comment, R.drawable.article_comment, R.drawable.article_comment_night, skinMode);
        Utils.updateImageResource(share, R.drawable.article_share_button, R.drawable.article_share_button_night, skinMode);
        Utils.updateImageResource(more, R.drawable.article_more, R.drawable.article_more_night, skinMode);
        if (articleInfo.isLikedByLoginUser()) {
            Utils.updateViewBackgroundResource(like, R.drawable.article_like, R.drawable.article_like_night, skinMode);
        } else {
            Utils.updateViewBackgroundResource(like, R.drawable.article_dislike, R.drawable.article_dislike_night, skinMode);
        }
    }

    /**
     * The menu key toggles the bottom menu only on ACTION_UP. Both the down and the up events are
     * consumed, so the system never handles this key here.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if ((Integer) bottomMenu.getTag() == View.INVISIBLE) {
                    showMenu();
                } else {
                    hideMenu();
                }
            }
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }
    
    /**
     * The stored list is merged into the set and the union is written back, and the HashSet drops
     * duplicates. For example, a set {a} and a file [a, b] write {a, b}. Nothing is read or
     * written when the set is empty, and if the file read fails, the error is only logged and
     * nothing is written.
     */
    private void saveViewRecords() {
        if (!missedRecordItemIds.isEmpty()) {
            try {
                String filename = getString(R.string.path_missed_record_items_filename);
                List<String> currentList = fileHelper.read(filename, new TypeReference<ArrayList<String>>() {});
                missedRecordItemIds.addAll(currentList);
                fileHelper.write(missedRecordItemIds, filename);
            } catch (IOException e) {
                logger.e(e);
            }
        }
    }

    /**
     * Handling back on key up routes the back key through back(null), so the result intent and the
     * missed view records are set before finish.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back(null);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

}

/*
 * Loads one article into an ArticlePage. It uses the cached HTML when a file exists, and otherwise
 * fetches the article, resizes its images for the screen width, and caches both the HTML and the
 * image data. It then builds a JSON object holding the content and display settings and hands it
 * to the page. It also queues an image-download job that runs once the page has loaded. After
 * success it starts a LoadArticleInfoTask for like and comment counts; updateArticleInfo passes
 * that task the activity that shows them. The task is reused by calling execute(articleInfo), and
 * cancel clears the article.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.BaseArticleActivity;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.ImageDownloadService;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ArticlePage;
import com.qualeto.model.domain.mobile.MobileItemContent;
import com.qualeto.model.service.JacksonMapper;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;
import org.codehaus.jackson.type.TypeReference;

import roboguice.util.RoboAsyncTask;
import roboguice.util.SafeAsyncTask;

public class LoadArticleContentTask extends RoboAsyncTask<Void> {
    private static Logger logger = new Logger(LoadArticleContentTask.class);

    @Inject
    private FileHelper fileHelper;
    @Inject
    private HttpHelper httpHelper;
    @Inject
    private JacksonMapper jacksonMapper;
    @Inject
    private DisplayMetrics displayMetrics;
    @Inject
    private ImageDownloadService imageDownloadService;
    @Inject
    private ImageLoader imageLoader;
    @Inject
    private PreferencesHelper prefHelper;
    @Inject
    private NetworkHelper networkHelper;

    private ArticlePage page;

    /**
     * Created once per content task and shares its page; it is started again after every
     * successful content load.
     */
    private LoadArticleInfoTask loadArticleInfoTask;
    /**
     * Reused across runs: each run overwrites the same keys before sending the object to the page.
     */
    private ObjectNode contentInfo;
    private ArticleInfo articleInfo;
    private String articleCacheFilename;
    /**
     * Cached by newTask, so every execution of this instance reuses one inner task object.
     */
    private SafeAsyncTask.Task<Void> innerTask;

    public LoadArticleContentTask(Context context, ArticlePage page) {
        super(context);
        this.page = page;
        this.loadArticleInfoTask = new LoadArticleInfoTask(context, page);
        this.contentInfo = JsonNodeFactory.instance.objectNode();
        articleCacheFilename = context.getString(R.string.path_article_filename);
    }

    LoadArticleContentTask(Context context, ArticlePage page, ArticleInfo articleInfo) {
        this(context, page);
        this.articleInfo = articleInfo;
    }

    @Override
    public Void call() throws Exception {
        String content = null;
        try {
            // Only a FileNotFoundException is treated as a cache miss; any other read error
            // reaches onException.
            content = fileHelper.readAsString(Utils.filePath(articleCacheFilename, articleInfo.getItemId()), false);
        } catch (FileNotFoundException e) {
            logger.d("Article of itemId: " + articleInfo.getItemId() + " hasn't been cached.");
        }
        // Stays null on a cache hit, which tells processImage to read the URLs from the image-data
        // file instead.
        List<String> bigImageUrls = null;
        if (content == null) {
            Map<String, Object> params = new HashMap<String, Object>();
            // The batch endpoint is called with a one-element list, the same request shape
            // BatchLoadArticlesTask uses.
            params.put("itemId[]", Arrays.asList(articleInfo.getItemId()));
            MobileItemContent itemContent = httpHelper.get("batch/item/contents/v4", params, MobileItemContent.class, articleInfo.getItemId());
            content = Utils.convertImageSize(itemContent.getItemContent(), displayMetrics.widthPixels);
            fileHelper.write(content, Utils.filePath(articleCacheFilename, articleInfo.getItemId()), false);
            bigImageUrls = itemContent.getBigImageThumbnailUrls();
            // The image-data file is written only when there is at least one thumbnail URL,
            // matching BatchLoadArticlesTask.
            if (!bigImageUrls.isEmpty()) {
                Map<String, List<String>> imageData = new HashMap<String, List<String>>();
                imageData.put("imageIds", itemContent.getBigImageIds());
                imageData.put("imageUrls", bigImageUrls);
                fileHelper.write(jacksonMapper.toJson(imageData), Utils.filePath(context.getString(R.string.path_article_image_data_filename), articleInfo.getItemId()), false);
            }
        }
        // The stored preference (or the default integer resource) is in sp and is converted to
        // pixels; for example, 16 sp at a scaled density of 2.0 gives 32 px.
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, prefHelper.get(Float.class, R.id.article_text_size, (float) context.getResources().getInteger(R.integer.default_text_size)), displayMetrics);
        contentInfo.put("likeCount", articleInfo.getNumUsersLikeIt());
        contentInfo.put("content", content);
        contentInfo.put("textSize", textSize);
        // Night mode is derived as the opposite of the image loader's day-mode setting.
        contentInfo.put("isNightMode", !imageLoader.isDayMode());
        contentInfo.put("isAutoLoadImages", Utils.shouldAutoLoadImage(prefHelper, networkHelper));
        contentInfo.put("screenWidth", displayMetrics.widthPixels);
        contentInfo.put("siteAppItem", articleInfo.isSiteAppItem());
        page.setContent(articleInfo.getItemId(), jacksonMapper.toJson(contentInfo));
        processImage(articleInfo.getItemId(), bigImageUrls);
        return null;
    }

    void processImage(final String itemId, final List<String> bigImageUrls) throws JacksonMapper.JacksonException {
        // On a cache hit the "imageUrls" field of the saved image data is used. A null result or
        // an empty list queues no download.
        final List<String> urls = bigImageUrls == null ? fileHelper.read(Utils.filePath(context.getString(R.string.path_article_image_data_filename), itemId), new TypeReference<List<String>>() {
        }, "imageUrls") : bigImageUrls;
        if (urls != null && !urls.isEmpty()) {
            // The job is keyed by item id and runs after the page reports the content loaded. The
            // auto-load flag is evaluated only when the job runs, not when it is queued.
            page.addJob(new ArticlePage.AfterLoadedJob(itemId) {
                @Override
                protected void work() {
                    imageDownloadService.submit(itemId, urls, page, Utils.shouldAutoLoadImage(prefHelper, networkHelper));
                }
            });
        }
    }

    @Override
    protected void onSuccess(Void t) throws Exception {
        // Article info is requested only after the content load succeeds, so a failed content load
        // never starts it.
        loadArticleInfoTask.execute(articleInfo);
    }

    public void updateArticleInfo(BaseArticleActivity activity) {
        loadArticleInfoTask.updateArticleInfoOnSucceed(activity);
    }

    @Override
    protected void onException(Exception e) throws RuntimeException {
        // No error is shown or logged once the page has been destroyed.
        if (!page.isDestroyed()) {
            logger.e(e);
            page.showError();
        }
    }

    @Override
    protected void onInterrupted(Exception e) {
        logger.w("Ignored Interrupted.");
    }

    public void execute(ArticleInfo articleInfo) {
        this.articleInfo = articleInfo;
        execute();
    }

    @Override
    protected SafeAsyncTask.Task<Void> newTask() {
        // The first call creates the inner task; later executions get the same object back.
        if (innerTask == null) {
            innerTask = super.newTask();
        }
        return innerTask;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        try {
            // An UnsupportedOperationException from cancelling the info task is swallowed so this
            // task's own cancel still runs.
            try {
                loadArticleInfoTask.cancel(mayInterruptIfRunning);
            } catch (UnsupportedOperationException e) {
            }
            return super.cancel(mayInterruptIfRunning);
        } finally {
            // Runs whether cancel returns or throws; the next run must supply an article again
            // through execute(articleInfo).
            articleInfo = null;
        }
    }
}

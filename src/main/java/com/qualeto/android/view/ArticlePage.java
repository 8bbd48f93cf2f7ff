package com.qualeto.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.ThemeChanger;
import com.qualeto.android.controller.activity.BaseArticleActivity;
import com.qualeto.android.controller.task.LoadArticleContentTask;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticlePage extends RelativeLayout implements ThemeChanger {
    private static final Logger logger = new Logger(ArticlePage.class);

    /**
     * Becomes true in onPageFinished, after which addJob posts jobs instead of queueing them;
     * volatile makes the write visible to any thread calling addJob.
     */
    private volatile boolean loadFinished;
    /**
     * Holds jobs added before the page finished loading; onPageFinished drains it.
     */
    private ConcurrentLinkedQueue<AfterLoadedJob> waitingJobs;

    private Handler handler;
    private PageWebView webView;
    private RelativeLayout message;
    private TextView error;
    private LinearLayout progressBar;
    private WebLocationHandler webLocationHandler;
    private LoadArticleContentTask loadTask;
    private String itemId;
    private String title;
    /**
     * One reusable job per JavaScript function; each setter below overwrites the job's item id and
     * parameter before adding it.
     */
    private JsJob setContentJob;
    private JsJob setArticleInfoJob;
    private JsJob updateCommentsCountJob;

    @SuppressWarnings("deprecation")
    @SuppressLint({"SetJavaScriptEnabled"})
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        message = (RelativeLayout) findViewById(R.id.message);
        progressBar = (LinearLayout) findViewById(R.id.progress_bar);
        error = (TextView) findViewById(R.id.error);
        webView = (PageWebView) findViewById(R.id.web_view);
        // CookieManager is a process-wide singleton, so this turns off cookies for every WebView
        // in the app, not just this one.
        CookieManager.getInstance().setAcceptCookie(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Pages are loaded without using the WebView cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // remove scroll bar on the right hand side.
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // Failures are only logged, so the WebView keeps its default layer type if the reflective
        // call cannot be made.
        if (Build.VERSION.SDK_INT >= 11) {
            // View.setLayerType(int, Paint) looked up by reflection; 1 is the software layer type.
            try {
                Method method = WebView.class.getMethod("setLayerType", new Class[] { int.class, Paint.class });
                method.invoke(webView, new Object[] { 1, null });
            } catch (Exception e) {
                logger.w("Error when call 'setLayerType(int,Paint)' on the webview.", e);
            }
        }

        webLocationHandler = new WebLocationHandler(getContext(), this);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Set before draining, so any addJob call from now on posts directly rather than
                // adding to a queue that will not be drained again.
                loadFinished = true;

                AfterLoadedJob job;
                while ((job = waitingJobs.poll()) != null) {
                    // Jobs queued for an item that is no longer current are dropped, not run.
                    if (job.itemId.equals(itemId)) {
                        job.work();
                    }
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // substringAfter returns an empty string when the prefix is absent or nothing
                // follows it, so ordinary URLs fall through to the default handling; the prefix
                // may appear anywhere in the URL.
                String info = StringUtils.substringAfter(url, "qualeto://hybrid?info=");
                if (info.length() == 0) {
                    return super.shouldOverrideUrlLoading(view, url);
                } else {
                    try {
                        // For example,
                        // info=%7B%22action%22%3A%22loadImage%22%2C%22args%22%3A%7B%22url%22%3A%22a.jpg%22%7D%7D
                        // decodes to {"action":"loadImage","args":{"url":"a.jpg"}}, which routes
                        // to webLocationHandler.loadImage("a.jpg").
                        info = URLDecoder.decode(info, "UTF-8");

                        JSONObject infoJson = new JSONObject(info);
                        String action = infoJson.getString("action");
                        // args is required for every action, even clickOnUsersLikeIt and
                        // setContentFinish which ignore it; a missing key raises JSONException,
                        // rethrown below as RuntimeException.
                        JSONObject args = infoJson.getJSONObject("args");
                        if ("setContentFinish".equals(action)) {
                            // Scrolls to the top and hides the loading overlay, which is what
                            // makes isContentLoaded return true.
                            webView.scrollTo(0, 0);
                            message.setVisibility(View.GONE);

						} else if ("showImageInGallery".equals(action)) {
                            webLocationHandler.showImageInGallery(args.getString("url"));
                        } else if ("clickOnInternalLink".equals(action)) {
                            webLocationHandler.clickOnInternalLink(args.getString("url"));
                        } else if ("clickOnExternalLink".equals(action)) {
                            webLocationHandler.clickOnExternalLink(args.getString("url"));
                        } else if ("clickOnSourceLink".equals(action)) {
                            webLocationHandler.clickOnSourceLink(args.getString("url"));
                        } else if ("loadImage".equals(action)) {
                            webLocationHandler.loadImage(args.getString("url"));
                        } else if ("clickOnUsersLikeIt".equals(action)) {
                            webLocationHandler.clickOnUsersLikeIt();
						} else if ("clickOnCollectionFolder".equals(action)) {
							// sn is optional and arrives as null when the page omits it.
							webLocationHandler.clickOnCollectionFolder(args.getString("folderName"),
									args.optString("sn", null));
						} else if ("clickOnSubscriptionPreview".equals(action)) {
							webLocationHandler.clickOnSubscriptionPreview(args.getString("id"), args.getString("name"));
						} else if ("clickOnRelatedItem".equals(action)) {
                            webLocationHandler.clickOnRelatedItem(args.getString("id"));
                        } else {
                            // An unknown action is not ignored; the exception propagates out of
                            // the WebView callback.
                            throw new IllegalArgumentException("Can not handle action: " + action);
                        }
                        // Returning true consumes the hybrid URL so the WebView does not try to
                        // navigate to it.
                        return true;
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        });

        // Created before loadUrl below, so the queue and the jobs exist by the time onPageFinished
        // drains them.
        waitingJobs = new ConcurrentLinkedQueue<AfterLoadedJob>();
        // Bound to the looper of the inflating thread; addJob and replaceImageSrc post their work
        // here.
        handler = new Handler();
        setContentJob = new JsJob("setContent");
        setArticleInfoJob = new JsJob("setArticleInfo");
        updateCommentsCountJob = new JsJob("updateCommentsCount");

        // The page is loaded only here; later articles are pushed into it through JavaScript calls
        // rather than new page loads.
        webView.loadUrl("file:///android_asset/article.html");
        // Colour 0 is fully transparent, letting the layout's background show through the web
        // content.
        webView.setBackgroundColor(0);
        
        loadTask = new LoadArticleContentTask(getContext(), this);
    }

    public ArticlePage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getItemId() {
        return itemId;
    }

    public String getTitle() {
        return title;
    }

    public PageWebView getWebView() {
        return webView;
    }

    /**
     * Derived from overlay visibility. isShown is also false when any ancestor is hidden, so this
     * returns true whenever the page itself is not on screen.
     */
    public boolean isContentLoaded() {
        return !message.isShown();
    }

    /**
     * content is inserted verbatim between the parentheses of setContent(...), so it must already
     * be a valid JavaScript expression such as a quoted string or a JSON literal.
     */
    public void setContent(String itemId, String content) {
        this.setContentJob.setItemId(itemId);
        setContentJob.setParam(content);
        addJob(setContentJob);
    }

    public void setArticleInfo(String itemId, String articleInfo) {
        this.setArticleInfoJob.setItemId(itemId);
        setArticleInfoJob.setParam(articleInfo);
        addJob(setArticleInfoJob);
    }
    
    public void updateCommentsCount(String itemId, String commentsCount) {
        this.updateCommentsCountJob.setItemId(itemId);
        updateCommentsCountJob.setParam(commentsCount);
        addJob(updateCommentsCountJob);
    }
    
	/**
	 * Posted to the UI thread and skipped once destroyed (itemId null). Both arguments are escaped
	 * and single-quoted. Unlike the jobs, this call does not wait for the page to finish loading.
	 */
	public void replaceImageSrc(final String remoteImageUrl, final String localImageName) {
        handler.post(new Runnable() {
            public void run() {
                if (itemId != null) {
                    webView.loadUrl("javascript:replaceImageSrc('" + StringEscapeUtils.escapeJavaScript(remoteImageUrl)
                            + "', '" + StringEscapeUtils.escapeJavaScript(localImageName) + "')");
                }
            }
        });
    }
    
    /**
     * Night mode produces javascript:updateSkins(true); any other mode produces
     * updateSkins(false).
     */
    public void updateWebViewSkin(SkinMode mode) {
        webView.loadUrl("javascript:updateSkins(" + (mode == SkinMode.NIGHT) + ")");
    }
    
	/**
	 * The float is appended in Java's text form, so 18 becomes setFontSize(18.0).
	 */
	public void updateFontSize(float size) {
		webView.loadUrl("javascript:setFontSize(" + size + ")");
	}

	public void updateLikeState(boolean like){
        webView.loadUrl("javascript:updateLikeState(" + like + ")");
	}
    
    public void showError() {
        progressBar.setVisibility(View.GONE);
        error.setVisibility(View.VISIBLE);
    }

	/**
	 * itemId is assigned before the task runs, so jobs created for this article pass the equality
	 * check in addJob and onPageFinished.
	 */
	public void load(ArticleInfo articleInfo) {
		this.itemId = articleInfo.getItemId();
		this.title = articleInfo.getTitle();
		webLocationHandler.setArticleInfo(articleInfo);
		loadTask.execute(articleInfo);
	}

	public void setActivity(BaseArticleActivity activity) {
		webLocationHandler.setActivity(activity);
		loadTask.updateArticleInfo(activity);
	}

    /**
     * Each job runs at most once. For example, after the page has loaded, setContent("42", "'x'")
     * posts a runnable; if load() has switched itemId to "43" before it runs, the JavaScript call
     * is skipped.
     */
    public void addJob(final AfterLoadedJob job) {
        if (loadFinished) {
            handler.post(new Runnable() {
                public void run() {
                    if (job.itemId.equals(itemId)) {
                        job.work();
                    }
                }
            });
        } else {
            waitingJobs.add(job);
        }
    }

	@Override
	public void updateSkins(SkinMode mode) {
		// The view's tag holds the SkinMode last applied; Utils.shouldUpdateSkin compares it with
		// mode, and the tag is always set to mode afterwards.
		if (Utils.shouldUpdateSkin(getTag(), mode)) {
			Utils.updateViewBackgroundResource(message, R.color.list_bg_color, R.color.color_6 ,mode);
			Utils.updateViewBackgroundResource(webView, R.color.list_bg_color, R.color.color_6 ,mode);
            Utils.updateTextColor((TextView) findViewById(R.id.loading), R.color.color_8, R.color.color_9 ,mode);
            Utils.updateTextColor(error, R.color.color_8, R.color.color_9 ,mode);
		}
		setTag(mode);
	}

    // must run on UI thread.
    public void destroy() {
        // Clearing itemId first makes any job or replaceImageSrc runnable still waiting on the
        // handler skip its work, and makes isDestroyed return true.
        itemId = null;
        webLocationHandler.reset();
        webView.setReachBottomListener(null);
        
        try {
            // UnsupportedOperationException from cancel is swallowed so teardown continues.
            loadTask.cancel(true);
        } catch (UnsupportedOperationException e) {
            // ignore unsupported operation exception
        }

        // The WebView is detached from this layout before being destroyed.
        removeView(webView);
        webView.destroy();
    }

    public boolean isDestroyed() {
        return itemId == null;
    }

    /**
     * A unit of work tied to one article id; it runs only while that id is the page's current
     * item.
     */
    public static abstract class AfterLoadedJob {
        private String itemId;

        /**
         * Lets JsJob start without an id; setItemId supplies one before each addJob.
         */
        private AfterLoadedJob() {
        }

        public AfterLoadedJob(String itemId) {
            this.itemId = itemId;
        }

        protected void setItemId(String itemId) {
            this.itemId = itemId;
        }

        protected abstract void work();
    }

    /**
     * Runs on the UI thread, either posted by addJob or called from onPageFinished, so reusing one
     * StringBuilder per job is confined to that thread.
     */
    private class JsJob extends AfterLoadedJob {
        private String methodName;
        private StringBuilder builder;

        private String param;

        private JsJob(String methodName) {
            super();
            this.methodName = methodName;
            builder = new StringBuilder();
        }

        protected void work() {
            builder.setLength(0);
            // For example, methodName updateCommentsCount with param 12 gives
            // javascript:updateCommentsCount(12).
            builder.append("javascript:").append(methodName).append("(").append(param).append(")");
            webView.loadUrl(builder.toString());
        }

        public void setParam(String param) {
            this.param = param;
        }
    }
}

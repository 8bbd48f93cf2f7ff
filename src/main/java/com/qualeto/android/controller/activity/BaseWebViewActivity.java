/*
 * Shows a web page in a WebView, taking the URL and a title from the extras and keeping them
 * across recreation. onCreate lets subclasses build the top bar from the title and URL, forwards
 * page start and finish to abstract hooks, and then loads the URL.
 */
package com.qualeto.android.controller.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.util.Utils;

public abstract class BaseWebViewActivity extends TrackedRoboActivity {
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_TITLE = "title";
    private String title;
    private String url;

    private WebView webView;

    @Inject
    private DisplayMetrics displayMetrics;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        Bundle extras = getExtras(savedInstanceState);
        url = extras.getString(EXTRA_URL);
        title = extras.getString(EXTRA_TITLE);
        initTopBar(title, url);

        webView = (WebView) findViewById(R.id.web_view);
        // A colour of 0 is fully transparent, so the container background set in updateSkins shows
        // through.
        webView.setBackgroundColor(0);
        webView.getSettings().setJavaScriptEnabled(true);
        // JavaScript is on for loaded pages, and the WebView is told not to save passwords typed
        // into forms.
        webView.getSettings().setSavePassword(false);
        setDefaultZoom();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                onLoadFinished();
            };

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                onLoadStarted();
            };
        });
        webView.loadUrl(url);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the URL and title under the extras keys so a recreated activity loads the same
        // page.
        outState.putString(EXTRA_URL, url);
        outState.putString(EXTRA_TITLE, title);
        super.onSaveInstanceState(outState);
    }

    private void setDefaultZoom() {
        // Maps screen density to a zoom level; densities not listed, such as 320, keep the FAR
        // default.
        int densityDpi = displayMetrics.densityDpi;
        WebSettings.ZoomDensity zoomDensity = WebSettings.ZoomDensity.FAR;
        switch (densityDpi) {
            case DisplayMetrics.DENSITY_HIGH: // 240：
                zoomDensity = WebSettings.ZoomDensity.FAR;
                break;
            case DisplayMetrics.DENSITY_MEDIUM: // 160：
                zoomDensity = WebSettings.ZoomDensity.MEDIUM;
                break;
            case DisplayMetrics.DENSITY_LOW: // 120：
                zoomDensity = WebSettings.ZoomDensity.CLOSE;
                break;
            default:
                break;
        }
        webView.getSettings().setDefaultZoom(zoomDensity);
    }

    protected abstract void initTopBar(String title, String url);

    protected abstract void onLoadStarted();

    protected abstract void onLoadFinished();

    @Override
    public void updateSkins(SkinMode skinMode) {
        // Every skin mode gets the same background.
        findViewById(R.id.container).setBackgroundResource(R.color.color_6);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the WebView's resources once the activity is torn down.
        webView.destroy();
    }

    /**
     * Builds the extras onCreate reads and opens the component named by the uri_web_view_component
     * string.
     */
    public static void startFrom(Context context, String url, String title) {
        Bundle args = new Bundle();
        args.putString(EXTRA_URL, url);
        args.putString(EXTRA_TITLE, title);
        Utils.startActivity(context, R.string.uri_web_view_component, args);
    }
}

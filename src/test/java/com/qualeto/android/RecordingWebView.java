package com.qualeto.android;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every URL the app hands to a WebView (a page, then its javascript: calls), since no JavaScript runs here. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    /**
     * Static, so it collects URLs from every WebView and from every test run in the JVM. Nothing
     * here clears it.
     */
    public static final List<String> loaded = new ArrayList<>();
    /** What the page's layout would give: its height in page pixels, and the page pixels to screen pixels scale. */
    public int contentHeight;
    public float scale = 1;

    /** The last javascript: call of the function, or null. */
    public static String js(String function) {
        String last = null;
        for (String url : loaded) {
            // The later match replaces the earlier one, so the last call wins. The "(" keeps "f"
            // from matching "fBar(".
            last = url.startsWith("javascript:" + function + "(") ? url : last;
        }
        return last;
    }

    @Implementation
    protected void loadUrl(String url) {
        loaded.add(url);
        // Still passed on, so the base shadow's own state keeps up.
        super.loadUrl(url);
    }

    @Implementation
    protected int getContentHeight() {
        // 0 until a test sets it.
        return contentHeight;
    }

    @Implementation
    protected float getScale() {
        return scale;
    }
}

/*
 * A WebView that notifies an optional listener on every scroll change where the visible bottom
 * edge is at or past the end of the content. The listener is checked before the base scroll
 * handling runs.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class PageWebView extends WebView {
    private OnReachBottomListener reachBottomListener;
    
    public PageWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setReachBottomListener(OnReachBottomListener reachBottomListener) {
        this.reachBottomListener = reachBottomListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Content height is scaled to view pixels first. Content of 1000 at scale 1.5 is 1500 px,
        // so an 800 px view fires once t reaches 700, and fires again on each later scroll change
        // that stays there.
        if (reachBottomListener != null && getContentHeight() * getScale() <= getHeight()+t) {
            reachBottomListener.onReach(); 
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }
    
    public interface OnReachBottomListener {
        void onReach();
    }
}

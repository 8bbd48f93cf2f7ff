/*
 * Web page screen that sets up the injected top bar. The bar gets the page title and a right
 * button that opens the same URL in an external app. Its progress indicator is shown and hidden by
 * the load-start and load-finish hooks.
 */
package com.qualeto.android.controller.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.view.TopBar;

public class WebViewActivity extends BaseWebViewActivity {
    @Inject
    private TopBar topBar;

    @Override
    protected void initTopBar(String title, final String url) {
        topBar.setTitle(title);
        topBar.setRightBtn(R.drawable.ic_open_in_browser, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // Checks that some activity can handle the VIEW intent before starting it, because
                // startActivity with no handler throws ActivityNotFoundException. When no handler
                // exists, a short toast is shown instead.
                if (getPackageManager().resolveActivity(intent, 0) != null) {
                    startActivity(intent);
                } else {
                    ToastUtil.show(WebViewActivity.this, R.string.no_browser_installed, Toast.LENGTH_SHORT);
                }
            }
        });
    }

    @Override
    protected void onLoadStarted() {
        topBar.showProgressing();
    }

    @Override
    protected void onLoadFinished() {
        topBar.hideProgressing();
    }
}

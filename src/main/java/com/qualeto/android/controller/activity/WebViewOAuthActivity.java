/*
 * Runs a web OAuth sign-in inside a WebView and hands the result to a subclass. onCreate reads the
 * authorization URL and token secret, shows a progress dialog, loads the URL and installs a client
 * that passes each page start to authorize. authorize inspects that URL and, when it carries a
 * code or a verifier pair, builds an access-parameter map for the abstract startAuthorize.
 * Subclasses also supply initTopBar, which runs after the layout is set.
 */
package com.qualeto.android.controller.activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.view.ProgressingDialog;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.Map;

abstract public class WebViewOAuthActivity extends TrackedRoboActivity {
	private static final String EXTRA_AUTH_URL = "authUrl";
	private static final String EXTRA_TOKEN_SECRET = "ts";

	protected WebView webView;
	protected ProgressingDialog dialog;
	/**
	 * Both values are written by onSaveInstanceState under the same keys onCreate reads, so a
	 * recreated activity resumes the same flow.
	 */
	protected String url;
	protected String tokenSecret;

	@Inject
	protected JacksonMapper jacksonMapper;

	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getExtras(savedInstanceState);
		
		url = extras.getString(EXTRA_AUTH_URL);
		tokenSecret = extras.getString(EXTRA_TOKEN_SECRET);

		dialog = new ProgressingDialog(this);
		dialog.show();

		setContentView(R.layout.activity_web_view);

		webView = (WebView) findViewById(R.id.web_view);
		initTopBar();

		CookieManager.getInstance().setAcceptCookie(true);

		webView.loadUrl(url);
		final WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webView.getSettings().setSavePassword(false);
		final WebViewClient webViewClient = new WebViewClient() {

			// Fires for every navigation, redirects included, so authorize sees each URL the
			// provider sends the browser to.
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				authorize(url, tokenSecret);
			}

			public void onPageFinished(WebView view, String url) {
				dialog.dismiss();
			}
		};
		webView.setWebViewClient(webViewClient);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(EXTRA_AUTH_URL, url);
		outState.putString(EXTRA_TOKEN_SECRET, tokenSecret);
		super.onSaveInstanceState(outState);
	}

	protected abstract void initTopBar();
	
	protected abstract void startAuthorize(Map<String, Object> mAccessParams);

	public void authorize(String url, String tokenSecret) {
		Uri uri = Uri.parse(url);
		// Checks run in order, so a URL carrying an error marker finishes the activity even if it
		// also has a code. Each match needs a leading "&", so a parameter placed first after "?"
		// is not found. Example: "...cb?state=1&code=abc" yields a map holding code=abc.
		if (url.indexOf("&error_uri") != -1 || url.indexOf("&checkType=error") != -1) {
			this.finish();
		} else if (url.indexOf("&code") != -1) {
			Map<String, Object> mAccessParams = new HashMap<String, Object>();
			mAccessParams.put("code", uri.getQueryParameter("code"));
			startAuthorize(mAccessParams);
			// Stopping the load keeps the WebView from going on to render the callback page once
			// its parameters are taken.
			webView.stopLoading();
		} else if (url.indexOf("&oauth_verifier") != -1) {
			Map<String, Object> mAccessParams = new HashMap<String, Object>();
			mAccessParams.put("oauth_token",
					uri.getQueryParameter("oauth_token"));
			mAccessParams.put("oauth_verifier",
					uri.getQueryParameter("oauth_verifier"));
			// The token secret travels as "ts" next to the verifier pair, so startAuthorize
			// receives all three together.
			mAccessParams.put("ts", tokenSecret);
			startAuthorize(mAccessParams);
			webView.stopLoading();
		}
	}

	@Override
	protected void onDestroy() {
		dialog.dismiss();
		webView.destroy();
		super.onDestroy();
	}
}

/*
 * Shows the recommendation channel as a web page whose address carries the QUALETO_AUTO_APP_ID
 * value from the application's manifest meta-data. A progress dialog covers each page load, tapped
 * links are handed to another app through an ACTION_VIEW intent, and updateNotificationCount
 * toggles the top-right dot from the app-wide unread count.
 */
package com.qualeto.android.controller.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualeto.android.SITE.app_9LWVAff.R;
import com.qualeto.android.config.MainApplication;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.model.domain.UnreadNotificationCount;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ProgressingDialog;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class RecommendationFragment extends RoboFragment implements NotificationUpdateCallback {

	// 标题栏的名称
	@InjectView(R.id.title)
	private TextView title;
	@InjectView(R.id.web_view)
	private WebView webView;
	
	// 右上角圆点
	@InjectView(R.id.notice)
	private ImageView noticeImage;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_recommendation, null);
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		String autoAppId;
		try {
			// The app's own package is always installed, so NameNotFoundException is only rethrown
			// unchecked instead of being handled.
			autoAppId = getActivity().getPackageManager().getApplicationInfo(
					getActivity().getPackageName(), PackageManager.GET_META_DATA).metaData.getString("QUALETO_AUTO_APP_ID");
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
		title.setText(ChannelItem.RECOMMENDATION.getName());
		// Color 0 is fully transparent, so the layout's background shows behind the page.
		webView.setBackgroundColor(0);
		webView.getSettings().setJavaScriptEnabled(true); 
		webView.loadUrl("http://www.appvendor.example/app/mobile/promoting/apps/page?type=android&id=" + autoAppId);
		webView.setWebViewClient(new WebViewClient() {
			// One dialog per client, shown on every page start and dismissed on every page finish.
			private ProgressingDialog progressingDialog = new ProgressingDialog(getActivity());
			@Override
			public void onPageFinished(WebView view, String url) {
				progressingDialog.dismiss();
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				progressingDialog.show();
			}
			@Override
			public boolean shouldOverrideUrlLoading(final WebView view,
					final String url) {
				// Returning true stops the WebView from loading the link itself, so every
				// navigation it is asked about opens outside the app.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}
		});
	}

	@Override
	public void updateNotificationCount() {
		MainApplication application = (MainApplication) getActivity()
				.getApplication();
		UnreadNotificationCount unreadNotificationCount = application
				.getUnreadNotificationCount();
		Utils.setVisibilityByCount(noticeImage, unreadNotificationCount.getNotificationCount());
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the WebView's resources when the fragment is destroyed.
		webView.destroy();
	}
}

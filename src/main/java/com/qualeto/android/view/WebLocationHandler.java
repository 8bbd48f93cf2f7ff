/*
 * Turns user actions inside an article page into app navigation, background tasks or image
 * downloads. The hosting activity and the current article come in through setters and are cleared
 * by reset(), so they must be set before any click handler runs. Internal links and gallery
 * requests go to tasks that are built on first use and then reused. External links open in an
 * outside app when one can handle them.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.BaseArticleActivity;
import com.qualeto.android.controller.activity.BaseUserListActivity;
import com.qualeto.android.controller.activity.BaseWebViewActivity;
import com.qualeto.android.controller.task.LoadArticleImagesTask;
import com.qualeto.android.controller.task.ShowLinkContentTask;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.domain.UserListIdType;
import com.qualeto.android.model.service.ImageDownloadService;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileSubscription;
import com.qualeto.model.domain.mobile.MobileSubscriptionInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import roboguice.RoboGuice;

public class WebLocationHandler {
	@Inject
	private ImageDownloadService imageDownloadService;
	private ArticlePage page;
	/**
	 * Finds a slash, a run of word characters, then the rest of the pattern; group 1 is that run.
	 * For "/img/abc123.mb", group 1 is "abc123".
	 */
	private static final Pattern QUALETO_IMAGE_ID = Pattern
			.compile("/(\\w+).mb");
	private BaseArticleActivity activity;
	private ShowLinkContentTask showLinkContentTask;
	private LoadArticleImagesTask loadArticleImagesTask;

	private ArticleInfo articleInfo;

	public WebLocationHandler(Context context, ArticlePage page) {
		this.page = page;
		// Fills the injected image download service through the context's injector.
		RoboGuice.injectMembers(context, this);
	}

	public void showImageInGallery(String src) {
		Matcher m = QUALETO_IMAGE_ID.matcher(src);
		// A source that does not match is ignored, and no gallery opens.
		if (m.find()) {
			// Created on first use with the activity set at that time, then reused for later
			// images.
			if (loadArticleImagesTask == null) {
				loadArticleImagesTask = new LoadArticleImagesTask(activity);
			}
			loadArticleImagesTask.execute(articleInfo,
					m.group(1));
		}
	}

	public void clickOnInternalLink(String url) {
		// Built once with the activity current at that moment and reused for every later link.
		if (showLinkContentTask == null) {
			showLinkContentTask = new ShowLinkContentTask(activity);
		}
		showLinkContentTask.execute(url);
	}

	public void clickOnExternalLink(String url) {
		Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		PackageManager manager = activity.getPackageManager();
		// Checks that some app can handle the view intent before starting it, and shows a toast
		// when none can.
		if (manager.resolveActivity(launchIntent, 0) != null) {
			activity.startActivity(launchIntent);
		} else {
			ToastUtil.show(activity, R.string.no_browser_installed, Toast.LENGTH_SHORT);
		}
	}

	public void clickOnSourceLink(String url) {
		BaseWebViewActivity.startFrom(activity, url,
				activity.getString(R.string.source_link));
	}

	public void clickOnUsersLikeIt() {
		BaseUserListActivity.startFrom(activity, articleInfo.getItemId(),
				UserListIdType.ITEM_ID);
	}

	public void clickOnCollectionFolder(String folderName, String sn) {
		Bundle bundle = new Bundle();
		// The receiving component reads these two keys, so their names must match there.
		bundle.putString("folderName", folderName);
		bundle.putString("sn", sn);
		Utils.startActivity(activity, R.string.uri_collection_component, bundle);
	}

	public void clickOnSubscriptionPreview(String displaySubscriptionId,
			String subscriptionTitle) {
		Bundle bundle = new Bundle();
		// Only the id and title are known here; the other subscription fields are null and the
		// flag is false.
		MobileSubscriptionInfo mobileSubscriptionInfo = new MobileSubscriptionInfo(
				new MobileSubscription(displaySubscriptionId, subscriptionTitle, null, null),
				false);
		bundle.putSerializable("mobileSubscriptionInfo",
				mobileSubscriptionInfo);
		Utils.startActivity(activity,
				R.string.uri_subscription_preview_component, bundle);
	}

	public void clickOnRelatedItem(String itemId) {
		// Only the item id is filled in; the article screen starts from that id alone.
		ArticleInfo relatedArticle = new ArticleInfo(itemId, null);
		Intent intent = BaseArticleActivity.createDefaultIntent(activity, relatedArticle);
		activity.startActivity(intent);
	}

	public void loadImage(String srcValue) {
		// Queues the download under the current article's id and passes the page along with it.
		imageDownloadService.submit(articleInfo.getItemId(), srcValue, page);
	}

	public void setActivity(BaseArticleActivity activity) {
		this.activity = activity;
	}

	public void setArticleInfo(ArticleInfo articleInfo) {
		this.articleInfo = articleInfo;
	}

	/**
	 * Drops the activity and the article; the cached tasks are kept.
	 */
	public void reset() {
		this.activity = null;
		this.articleInfo = null;
	}
}

/*
 * Shows a day-skinned popup list of share targets for one article and runs the chosen target. A
 * caller opens it with show(ArticleInfo), which stores the article that the click handler then
 * reads. Positions 0 and 1 start the social share screen for a fixed app. Position 2 reads the
 * saved article text from a file and hands a shortened version to the system send intent.
 */
package com.qualeto.android.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.BaseShareActivity;
import com.qualeto.android.controller.adapter.ListPopupMenuAdapter;
import com.qualeto.android.controller.adapter.PopupMenuAdapter;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;

import java.io.IOException;

public class ShareMenu extends ListPopupMenu<String> {

	/**
	 * Kept for launching share screens and resolving the filename string; positions 0 and 1 cast
	 * it to Activity, so it must be one.
	 */
	private Context context;

	/**
	 * Set by show(ArticleInfo) before the menu opens; every menu action reads its item id.
	 */
	private ArticleInfo articleInfo;

	private FileHelper fileHelper;

	public ShareMenu(Context context, FileHelper fileHelper) {
		super(context, SkinMode.DAY);
		this.context = context;
		this.fileHelper = fileHelper;
	}

	@Override
	protected PopupMenuAdapter<String> createAdapter(Context context) {
		// Rows come from the share_to_app array, so its order must match the case positions below.
		return new ListPopupMenuAdapter(context,
				R.array.share_to_app);
	}

	@Override
	protected void onMenuItemClicked(View targetView, int position) {
		switch (position) {
		case 0:
			BaseShareActivity.startFrom((Activity) context, MobileSocialConnectApp.SINA, articleInfo.getItemId());
			break;
		case 1:
			BaseShareActivity.startFrom((Activity) context, MobileSocialConnectApp.QQ, articleInfo.getItemId());
			break;
		case 2: {
			// Share the locally stored article text through the system send intent
			String content;
			try {
				content = fileHelper.readAsString(
						Utils.filePath(context
								.getString(R.string.path_article_filename), articleInfo
								.getItemId()), false);
			} catch (IOException e) {
				ToastUtil.show(getContext(),
						R.string.toast_load_error, Toast.LENGTH_SHORT);
				// Leaves the switch at once, so no send intent starts when the file could not be
				// read.
				break;
			}
			Utils.startActionSend(getContext(), articleInfo.getItemId(), articleInfo.getTitle(),
					Utils.createShareContent(280,
							content, articleInfo));
		}
			break;
		}
	}

	public void show(ArticleInfo articleInfo) {
		// Stored before show() so the click handler later acts on this article.
		this.articleInfo = articleInfo;
		show();
	}
}

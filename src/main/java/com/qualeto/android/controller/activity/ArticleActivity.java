/*
 * Refreshes the article's comment counts when the comment screen returns OK, and hides the WeChat
 * share entries when no WeChat app id is set.
 */
package com.qualeto.android.controller.activity;

import android.content.Intent;

import com.qualeto.android.SITE.app_9LWVAff.R;

import org.apache.commons.lang.StringUtils;

public class ArticleActivity extends BaseArticleActivity {

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (RESULT_OK == resultCode) {
			if (R.id.request_code_comment_fragment_activity == requestCode) {
				// Missing extras count as 0, while the like state and like count are carried over
				// unchanged from articleInfo.
				long numUsersCommentIt = data.getLongExtra("numUsersCommentIt", 0);
				long numWeiboCommentIt = data.getLongExtra("numWeiboCommentIt", 0);
				updateArticleInfoAndDisplay(articleInfo.isLikedByLoginUser(), articleInfo.getNumUsersLikeIt(), numUsersCommentIt, numWeiboCommentIt);
				// Runs after the update above, so the page gets the comment count as articleInfo
				// holds it at that point.
				articlePage.updateCommentsCount(articleInfo.getItemId(), String.valueOf(articleInfo.getNumComments()));
			}
		}
	}

	@Override
	protected boolean shouldOmitShareItem(int iconResourceId) {
		return (R.drawable.share_weixin == iconResourceId || R.drawable.share_pengyouquan == iconResourceId) && StringUtils.isEmpty(weixinAppId);
	}
		
}

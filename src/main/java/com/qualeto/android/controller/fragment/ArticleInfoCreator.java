/*
 * Defines a callback that builds the article info for a list position.
 */
package com.qualeto.android.controller.fragment;

import com.qualeto.android.model.domain.ArticleInfo;

public interface ArticleInfoCreator {
	ArticleInfo createArticleInfo(int position);
}

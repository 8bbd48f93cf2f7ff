/*
 * Pairs an article page with a set of image URLs; the fields are volatile so that other threads
 * reading them see the values set by the constructor.
 */
package com.qualeto.android.model.domain;

import com.qualeto.android.view.ArticlePage;

import java.util.Set;

public class ProcessArticle {

	private volatile ArticlePage page;
	private volatile Set<String> imageUrls;

	public ProcessArticle(ArticlePage page, Set<String> imageUrls) {
		this.page = page;
		this.imageUrls = imageUrls;
	}

	public ArticlePage getPage() {
		return page;
	}

	public Set<String> getImageUrls() {
		return imageUrls;
	}

	@Override
	public String toString() {
		return "ProcessArticle [page=" + page + ", imageUrls=" + imageUrls
				+ "]";
	}
}

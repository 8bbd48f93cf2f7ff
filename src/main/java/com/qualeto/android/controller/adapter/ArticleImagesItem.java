/*
 * Binds a reader entry that shows three thumbnails instead of the single one drawn by its base
 * item.
 */
package com.qualeto.android.controller.adapter;

import android.view.View;
import android.widget.ImageView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.ImageDisplayPolicy;
import com.qualeto.android.model.domain.ImageOperator;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileReaderItemEntry;

import java.util.ArrayList;
import java.util.List;

public class ArticleImagesItem extends ArticleItem {
	private List<ImageView> contentThumbnailViews;

	public ArticleImagesItem(View container) {
		super(container);
		// The three views are stored in layout order 0, 1, 2, which is the index displayImage uses
		// to pair each view with an image id.
		contentThumbnailViews = new ArrayList<ImageView>(3);
		contentThumbnailViews.add((ImageView) container
				.findViewById(R.id.content_thumbnail_0));
		contentThumbnailViews.add((ImageView) container
				.findViewById(R.id.content_thumbnail_1));
		contentThumbnailViews.add((ImageView) container
				.findViewById(R.id.content_thumbnail_2));
	}

	@Override
	protected void displayImage(ImageLoader imageLoader,
			MobileReaderItemEntry itemEntry, ImageDisplayPolicy policy) {
		// Image id i goes to thumbnail view i, so the entry must have at least three ids. With
		// fewer, get throws IndexOutOfBoundsException, and extra ids are ignored. Each URL is
		// built with the thumbnail operator and the item id.
		List<String> imageIds = itemEntry.getObBigImageIds();
		for (int i = 0; i < 3; i++) {
			policy.updateImage(
					imageLoader,
					contentThumbnailViews.get(i),
					Utils.getImageUrl(imageIds.get(i), ImageOperator.THUMBNAIL_ITEM,
							itemEntry.getItem().getId()));
		}
	}
}

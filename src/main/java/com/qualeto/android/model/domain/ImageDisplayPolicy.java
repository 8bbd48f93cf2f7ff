/*
 * Strategies for how an item image view shows its image: always hide it, hide it and hand the URL
 * to the loader, show a locally cached copy, or load the URL directly. The last three leave the
 * view hidden when the URL is null.
 */
package com.qualeto.android.model.domain;

import android.view.View;
import android.widget.ImageView;

import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.Utils;

public enum ImageDisplayPolicy {
	HIDDEN {
		@Override
		public void updateImage(ImageLoader imageLoader, ImageView imageView, String imageUrl) {
			imageView.setVisibility(View.GONE);
		}
	},
	SHOW_ON_LOADED {
		@Override
		public void updateImage(ImageLoader imageLoader, ImageView imageView, String imageUrl) {
			// This policy never makes the view visible itself; any showing is left to
			// displayImage.
			imageView.setVisibility(View.GONE);
			if (imageUrl != null) {
				imageLoader.displayImage(imageUrl, imageView, null, 0);
			}
		}
	},
	SHOW_CACHE_ONLY {
		@Override
		public void updateImage(ImageLoader imageLoader, ImageView imageView, String imageUrl) {
			if (imageUrl == null) {
				imageView.setVisibility(View.GONE);
			} else {
				imageView.setVisibility(View.VISIBLE);
				// The URL is mapped to its cache file path, and the loader receives that path
				// rather than the URL.
				imageLoader.displayItemImage(Utils.getImageCacheFile(imageView.getContext(), imageUrl).getAbsolutePath(), imageView);
			}
		}
	},
	SHOW {
		@Override
		public void updateImage(ImageLoader imageLoader, ImageView imageView, String imageUrl) {
			if (imageUrl == null) {
				imageView.setVisibility(View.GONE);
			} else {
				imageView.setVisibility(View.VISIBLE);
				imageLoader.displayItemImage(imageUrl, imageView);
			}
		}
	};

	public abstract void updateImage(ImageLoader imageLoader,
			ImageView imageView, String imageUrl);
}

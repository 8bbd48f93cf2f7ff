/*
 * Pager adapter that shows one image URL per page. Each page is inflated when the pager asks for
 * it, loads its image with a progress bar, and is removed from the container when destroyed. The
 * inflated view doubles as the page key, so isViewFromObject is a plain identity check.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.ImageLoader;

import java.util.List;

public class ImageGalleryAdapter extends PagerAdapter {
	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	private List<String> urls;

	public ImageGalleryAdapter(Context context, ImageLoader imageLoader, List<String> urls) {
		inflater = LayoutInflater.from(context);
		this.imageLoader = imageLoader;
		this.urls = urls;
	}

	public String getItem(int position) {
		return urls.get(position);
	}

	@Override
	public int getCount() {
		return urls.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = inflater.inflate(R.layout.image_gallery_item, container, false);
		imageLoader.displayImage(urls.get(position), (ImageView) view.findViewById(R.id.image),
				(ProgressBar) view.findViewById(R.id.progress), 0);
		// instantiateItem must attach the page to the container itself; the pager does not add it.
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// object is the view returned by instantiateItem, so the cast always holds.
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}

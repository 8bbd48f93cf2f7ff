/*
 * Shows remote images in ImageViews through a shared AQuery instance, using a bundled drawable as
 * placeholder and fallback. Avatars are looked up by username under the static server's
 * profile_images path, and round variants are cropped to a circle in a custom callback. The day or
 * night variant of each default drawable follows the "current_skin" preference read through
 * PreferencesHelper, which defaults to DAY. Decoded default bitmaps are kept per resource id for
 * reuse.
 */
package com.qualeto.android.model.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.SparseArray;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.SkinMode;

@Singleton
public class ImageLoader {
	@Inject
	private PreferencesHelper prefHelper;

	private AQuery aq;
	private SparseArray<Bitmap> defaultImages;

	@Inject
	public ImageLoader(AQuery aq) {
		this.aq = aq;
		// These limits are set through static calls, so they apply to every AQuery request in the
		// process, not just to this loader's.
		AjaxCallback.setNetworkLimit(2);// 限制同时最多下载图片数
		BitmapAjaxCallback.setIconCacheLimit(50);// icon缓存总数目限制
		BitmapAjaxCallback.setCacheLimit(320);// Cache数目限制
		BitmapAjaxCallback.setPixelLimit(291600);// 单个Bitmap像素限制
		BitmapAjaxCallback.setMaxPixelLimit(93312000);// Cache中像素总个数限制
		defaultImages = new SparseArray<Bitmap>();
	}

	public void displayAvatar(String username, ImageView imageView,
			boolean bigThumb) {
		int defaultImgResId = isDayMode() ? R.drawable.default_user_avatar
				: R.drawable.default_user_avatar_night;
		// A null username skips the network and shows the default drawable.
		if (username == null) {
			imageView.setImageResource(defaultImgResId);
		} else {
			load(getAvatarPath(username, bigThumb), imageView, null,
					defaultImgResId);
		}
	}

	private String getAvatarPath(String username, boolean bigThumb) {
		// A qualeto.static.url system property overrides the base. "b" or "m" is put before the
		// username, so a big thumb for "ann" gives profile_images/bann.
		return System.getProperty("qualeto.static.url", "http://static.app-server.example/") + "profile_images/"
				+ (bigThumb ? "b" : "m") + username;
	}

	public void displayAvatar(String username, ImageView imageView) {
		displayAvatar(username, imageView, false);
	}

	public void displayItemImage(String picturePath, ImageView imageView) {
		displayImage(
				picturePath,
				imageView,
				null,
				isDayMode() ? R.drawable.default_item_picture
						: R.drawable.default_item_picture_night);
	}

	public void displayImage(String picturePath, ImageView imageView,
			ProgressBar progressBar, int defaultImgResId) {
		if (picturePath == null) {
			imageView.setImageResource(defaultImgResId);
		} else {
			load(picturePath, imageView, progressBar, defaultImgResId);
		}
	}

	public void displayRoundAvatar(String username, ImageView imageView) {
		if (username == null) {
			imageView
					.setImageResource(isDayMode() ? R.drawable.default_round_avatar
							: R.drawable.default_round_avatar_night);
		} else {
			createRoundImage(getAvatarPath(username, false), imageView);
		}
	}

	public void displayRoundImage(String imagePath, ImageView imageView) {
		if (imagePath == null) {
			imageView
					.setImageResource(isDayMode() ? R.drawable.default_round_avatar
							: R.drawable.default_round_avatar_night);
		} else {
			createRoundImage(imagePath, imageView);
		}
	}

	/**
	 * The default drawable serves both as the preset bitmap while loading and as the fallback id.
	 */
	private void createRoundImage(String avatarPath, ImageView iv) {
		int defaultImgResId = isDayMode() ? R.drawable.default_round_avatar
				: R.drawable.default_round_avatar_night;
		BitmapAjaxCallback cb = new BitmapPresetAjaxCallback(
				getDefaultImage(defaultImgResId)) {
			@Override
			protected void callback(String url, ImageView iv, Bitmap bm,
					AjaxStatus status) {
				// Crops to a square of the shorter side. A 200x300 bitmap gives a 200x200 canvas
				// with a radius-100 circle centred at (100,100), and the top 200x200 of the source
				// is drawn into it.
				int canvasSize = Math.min(bm.getWidth(), bm.getHeight());
				Bitmap result = Bitmap.createBitmap(canvasSize, canvasSize,
						Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(result);

				Paint paint = new Paint();
				paint.setAntiAlias(true);
				paint.setColor(0xff424242);
				canvas.drawCircle(canvasSize / 2F, canvasSize / 2F,
						canvasSize / 2F, paint);
				// SRC_IN keeps bitmap pixels only where the circle was painted, so the corners
				// stay transparent; the grey only sets coverage.
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
				Rect rect = new Rect(0, 0, canvasSize, canvasSize);
				canvas.drawBitmap(bm, rect, rect, paint);

				iv.setImageBitmap(result);
			}
		};
		aq.id(iv).image(avatarPath, true, true, 0, defaultImgResId, cb);
	}

	private void load(String path, ImageView imageView,
			ProgressBar progressBar, int defaultImgResId) {
		// The AQuery instance is reused, so selecting the view first scopes the progress bar and
		// the image to it. The progress bar is attached only when one is given.
		aq.id(imageView);
		if (progressBar != null) {
			aq.progress(progressBar);
		}
		aq.image(
				path,
				true,
				true,
				0,
				defaultImgResId,
				new BitmapPresetAjaxCallback(getDefaultImage(defaultImgResId)));
	}

	/**
	 * Shows the given default bitmap while loading and reports no cache as available for any
	 * context.
	 */
	private static class BitmapPresetAjaxCallback extends BitmapAjaxCallback {
		public BitmapPresetAjaxCallback(Bitmap defaultImg) {
			preset(defaultImg);
		}

		@Override
		protected boolean cacheAvailable(Context context) {
			return false;
		}
	}

	/**
	 * Resource id 0 means no default and yields null; any other id is decoded once and then served
	 * from defaultImages.
	 */
	private Bitmap getDefaultImage(int resId) {
		Bitmap b;
		if (resId == 0) {
			b = null;
		} else {
			b = defaultImages.get(resId);
			if (b == null) {
				b = BitmapFactory.decodeResource(aq.getContext().getResources(),
						resId);
				defaultImages.put(resId, b);
			}
		}
		return b;
	}

	public SkinMode skinMode() {
		return prefHelper.get(SkinMode.class, "current_skin",
				SkinMode.DAY);
	}

	public boolean isDayMode() {
		return skinMode() == SkinMode.DAY;
	}
}

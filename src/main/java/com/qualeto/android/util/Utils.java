/*
 * Stateless helpers shared across the app: list and number utilities, file download and hashing,
 * activity launching, executor shutdown, and image-loading policy. They also build static image
 * URLs, rescale img tags in HTML and compose share text. A set of setters applies day or night
 * resources by SkinMode. The image helpers read the load mode from preferences and the Wi-Fi state
 * from NetworkHelper.
 */
package com.qualeto.android.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.util.AQUtility;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.domain.ImageDisplayPolicy;
import com.qualeto.android.model.domain.ImageLoadMode;
import com.qualeto.android.model.domain.ImageOperator;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.helper.PreferencesHelper;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public final class Utils {
	private static final Logger logger = new Logger(Utils.class);

	private static final String WEIXIN_PACKAGE = "com.tencent.mm";
	private static final String WEIXIN_SESSION_UI = "com.tencent.mm.ui.tools.ShareImgUI";
	private static final String WEIXIN_TIMELINE_UI = "com.tencent.mm.ui.tools.ShareToTimeLineUI";
	/**
	 * IMG_WIDTH and IMG_HEIGHT capture the leading whitespace in group 1 so a replacement can keep
	 * it, and the digits in group 2. Quotes around the number are optional.
	 */
	private static final Pattern IMG_TAG = Pattern.compile("<img\\b[^>]*>", Pattern.CASE_INSENSITIVE);
	private static final Pattern IMG_WIDTH = Pattern.compile("(\\s)width\\s*=\\s*[\"']?(\\d+)[\"']?",
			Pattern.CASE_INSENSITIVE);
	private static final Pattern IMG_HEIGHT = Pattern.compile("(\\s)height\\s*=\\s*[\"']?(\\d+)[\"']?",
			Pattern.CASE_INSENSITIVE);

	private Utils() {
	}

	public interface Transformer<F, T> {
		T transform(F from);
	}

	/**
	 * Output keeps the input order and holds exactly one transformed element per input element.
	 */
	public static <F, T> List<T> transformList(List<F> from, Transformer<F, T> transformer) {
		List<T> to = new ArrayList<T>(from.size());
		for (F f : from) {
			to.add(transformer.transform(f));
		}
		return to;
	}

	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	public static boolean isBitOn(int flags, int bit) {
		return (flags & bit) != 0;
	}

	public static Date now() {
		return new Date();
	}

	/**
	 * round(3.14159f, 2) gives factor 100: 314.159 rounds to 314, then 314 / 100 is 3.14, within
	 * float precision.
	 */
	public static float round(float value, int scale) {
		float factor = (float) Math.pow(10, scale);
		return Math.round(value * factor) / factor;
	}

	public static int getPercentage(float progress) {
		// Rounds half up, so 99.5 yields 100 and isComplete already reports true.
		return Math.round(progress);
	}

	public static boolean isComplete(float progress) {
		return getPercentage(progress) >= 100;
	}

	public static String filePath(String folder, String filename) {
		return new File(folder, filename).getPath();
	}

	public static File getStorageDirectory(Context context) {
		// Uses the app's external files directory while external storage is mounted, otherwise
		// internal files.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return context.getExternalFilesDir(null);
		}
		return context.getFilesDir();
	}

	public static File getImageCacheFile(Context context, String url) {
		return AQUtility.getCacheFile(AQUtility.getCacheDir(context), url);
	}

	public static void copyURLToFile(URL source, File destination, int connectionTimeout, int readTimeout)
			throws IOException {
		// Downloads into a ".tmp" sibling first and renames it, so the destination only appears
		// once fully copied. A failed rename deletes the temp file and throws.
		File temp = new File(destination.getPath() + ".tmp");
		FileUtils.copyURLToFile(source, temp, connectionTimeout, readTimeout);
		if (!temp.renameTo(destination)) {
			FileUtils.deleteQuietly(temp);
			throw new IOException("Cannot rename " + temp + " to " + destination);
		}
	}

	public static String getMD5Hex(String text) {
		if (text == null) {
			return null;
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			// BigInteger with signum 1 reads the digest as unsigned. %032x pads leading zeros so
			// the result is always 32 hex digits.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public static Bundle getExtras(Bundle savedInstanceState, Activity activity) {
		// Saved state takes precedence over the launching intent's extras, so a recreated activity
		// sees its last saved values.
		return savedInstanceState != null ? savedInstanceState : activity.getIntent().getExtras();
	}

	public static Intent createIntent(Context context, int uriRes, Bundle extras) {
		// The target activity's class name is read from a string resource rather than referenced
		// as a class.
		Intent intent = new Intent().setClassName(context, context.getString(uriRes));
		if (extras != null) {
			intent.putExtras(extras);
		}
		return intent;
	}

	public static void startActivity(Context context, int uriRes, Bundle extras) {
		context.startActivity(createIntent(context, uriRes, extras));
	}

	public static void startActivityForResult(Activity activity, int uriRes, Bundle extras, int requestCode) {
		activity.startActivityForResult(createIntent(activity, uriRes, extras), requestCode);
	}

	public static void reLogin(Context context) {
		startActivity(context, R.string.uri_login_component, null);
	}

	public static boolean isServiceForeground(Context context, String className) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Scans every running service. The first one with this class name decides the result, and
		// a service that is not running yields false.
		for (ActivityManager.RunningServiceInfo info : activityManager.getRunningServices(Integer.MAX_VALUE)) {
			if (className.equals(info.service.getClassName())) {
				return info.foreground;
			}
		}
		return false;
	}

	/**
	 * Waits up to one second after shutdown before interrupting the remaining tasks. If the wait
	 * is interrupted, it still forces shutdown and restores the thread's interrupt flag.
	 */
	public static void shutdownGracefully(ExecutorService executor, String name) {
		executor.shutdown();
		try {
			if (!executor.awaitTermination(1, TimeUnit.SECONDS)) {
				logger.w("Tasks of " + name + " are still running, interrupt them.");
				executor.shutdownNow();
			}
		} catch (InterruptedException e) {
			executor.shutdownNow();
			Thread.currentThread().interrupt();
		}
	}

	public static ImageDisplayPolicy getLoadThumbnailPolicy(PreferencesHelper prefHelper,
			NetworkHelper networkHelper) {
		boolean wifi = networkHelper.isWifiConnected();
		// ALWAYS shows images directly on Wi-Fi and otherwise shows them once loaded. ONLY_WIFI
		// falls back to cached images off Wi-Fi. Any other mode hides them.
		switch (getImageLoadMode(prefHelper)) {
		case ALWAYS:
			return wifi ? ImageDisplayPolicy.SHOW : ImageDisplayPolicy.SHOW_ON_LOADED;
		case ONLY_WIFI:
			return wifi ? ImageDisplayPolicy.SHOW : ImageDisplayPolicy.SHOW_CACHE_ONLY;
		default:
			return ImageDisplayPolicy.HIDDEN;
		}
	}

	public static boolean shouldAutoLoadImage(PreferencesHelper prefHelper, NetworkHelper networkHelper) {
		switch (getImageLoadMode(prefHelper)) {
		case ALWAYS:
			return true;
		case ONLY_WIFI:
			return networkHelper.isWifiConnected();
		default:
			return false;
		}
	}

	private static ImageLoadMode getImageLoadMode(PreferencesHelper prefHelper) {
		// ONLY_WIFI is the mode used when the preference has never been saved.
		return prefHelper.get(ImageLoadMode.class, R.id.image_load_mode, ImageLoadMode.ONLY_WIFI);
	}

	public static String getImageUrl(String imageId, ImageOperator operator, String itemId) {
		// The base comes from the system property qualeto.static.url or a fixed default, followed
		// by item_images/{itemId}/{imageId}/{opcode}.
		return System.getProperty("qualeto.static.url", "http://static.app-server.example/") + "item_images/" + itemId
				+ "/" + imageId + "/" + operator.getOpcode();
	}

	public static List<String> createGalleryImageUrls(List<String> imageIds, String itemId, int width) {
		List<String> urls = new ArrayList<String>(imageIds.size());
		for (String imageId : imageIds) {
			// The width is appended directly after the operator's opcode to form the last path
			// segment.
			urls.add(getImageUrl(imageId, ImageOperator.THUMBNAIL_MAX_WIDTH, itemId) + width);
		}
		return urls;
	}

	/**
	 * Only tags whose width exceeds maxWidth are changed. For example, width=800 height=600 with
	 * maxWidth 400 gives height 600*400/800 = 300 and width 400. The multiplication comes before
	 * the division, so the integer result loses only the final remainder.
	 */
	public static String convertImageSize(String html, int maxWidth) {
		Matcher tags = IMG_TAG.matcher(html);
		StringBuffer result = new StringBuffer();
		while (tags.find()) {
			String tag = tags.group();
			Matcher width = IMG_WIDTH.matcher(tag);
			if (width.find() && Integer.parseInt(width.group(2)) > maxWidth) {
				int originalWidth = Integer.parseInt(width.group(2));
				Matcher height = IMG_HEIGHT.matcher(tag);
				// Height is rewritten first because it needs the original width. A tag without a
				// height keeps its height untouched.
				if (height.find()) {
					tag = height.replaceFirst("$1height=\"" + Integer.parseInt(height.group(2)) * maxWidth
							/ originalWidth + "\"");
				}
				tag = IMG_WIDTH.matcher(tag).replaceFirst("$1width=\"" + maxWidth + "\"");
			}
			// quoteReplacement keeps any $ or \ inside the tag from being read as group
			// references.
			tags.appendReplacement(result, Matcher.quoteReplacement(tag));
		}
		tags.appendTail(result);
		return result.toString();
	}

	public static int getDisplayLength(String text) {
		int length = 0;
		for (int i = 0; i < text.length(); i++) {
			// ASCII characters count 1 and all others 2, and the sum is halved rounding up. For
			// example, "ab中" gives 4 and then 2, and "a" gives 1.
			length += text.charAt(i) < 128 ? 1 : 2;
		}
		return (length + 1) / 2;
	}

	public static String calcDisplayTime(Date time) {
		// Relative text such as minutes or hours ago, with one minute as the smallest unit.
		return DateUtils.getRelativeTimeSpanString(time.getTime(), System.currentTimeMillis(),
				DateUtils.MINUTE_IN_MILLIS).toString();
	}

	public static String createShareContent(int maxLength, String article, ArticleInfo articleInfo) {
		// fromHtml leaves U+FFFC where images were. These become spaces, all whitespace runs
		// collapse to one space, and the bracketed title is prefixed before abbreviating to
		// maxLength with an ellipsis.
		String text = Html.fromHtml(article).toString().replace('\uFFFC', ' ').replaceAll("\\s+", " ").trim();
		return StringUtils.abbreviate("【" + articleInfo.getTitle() + "】" + text, maxLength);
	}

	public static void startActionSend(Context context, String itemId, String title, String content) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, content);
		context.startActivity(Intent.createChooser(intent, title));
	}

	public static void shareToWeixin(Activity activity, int scene, String appId, ArticleInfo articleInfo,
			String article, List<String> imageUrls) {
		String content = createShareContent(280, article, articleInfo);
		Intent intent = new Intent(Intent.ACTION_SEND);
		// Scene 0 opens the chat share screen; any other value opens the timeline share screen.
		intent.setClassName(WEIXIN_PACKAGE, scene == 0 ? WEIXIN_SESSION_UI : WEIXIN_TIMELINE_UI);
		intent.putExtra(Intent.EXTRA_TEXT, content);
		intent.putExtra("Kdescription", content);
		// Only the first image URL is considered, and only when its cached file already exists.
		// Otherwise the share is text only.
		File image = isEmpty(imageUrls) ? null : getImageCacheFile(activity, imageUrls.get(0));
		if (image != null && image.exists()) {
			intent.setType("image/*");
			// the image cache is private: the receiving app reads it through the FileProvider of the manifest
			intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", image));
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			intent.setType("text/plain");
		}
		// Checking resolveActivity first turns a missing target app into a toast instead of an
		// ActivityNotFoundException.
		if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
			ToastUtil.show(activity, activity.getString(R.string.no_app_found, "微信"), Toast.LENGTH_SHORT);
		} else {
			activity.startActivity(intent);
		}
	}

	public static void startAnimation(View view, Animation animation, int visibility) {
		// Visibility is set before starting, so a view made visible is shown during its animation.
		view.setVisibility(visibility);
		view.startAnimation(animation);
	}

	public static void setViewText(TextView view, String text, int visibility) {
		view.setText(text);
		view.setVisibility(visibility);
	}

	public static void setViewNum(TextView view, long num) {
		// Zero or negative counts hide the view instead of showing "0".
		if (num > 0) {
			view.setText(String.valueOf(num));
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
	}

	public static void setVisibilityByCount(View view, int count) {
		view.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}

	public static boolean shouldUpdateSkin(Object oldSkinMode, SkinMode skinMode) {
		// Compares references. A null old mode differs from any SkinMode, so the first call
		// returns true.
		return oldSkinMode != skinMode;
	}

	public static void updateTextColor(TextView view, int dayColorRes, int nightColorRes, SkinMode skinMode) {
		// A color state list rather than a single color, so pressed or disabled text colors from
		// the resource still apply.
		view.setTextColor(view.getResources().getColorStateList(
				skinMode == SkinMode.NIGHT ? nightColorRes : dayColorRes));
	}

	public static void updateViewBackgroundResource(View view, int resId) {
		view.setBackgroundResource(resId);
	}

	public static void updateViewBackgroundResource(View view, int dayResId, int nightResId, SkinMode skinMode) {
		updateViewBackgroundResource(view, skinMode == SkinMode.NIGHT ? nightResId : dayResId);
	}

	public static void updateViewBackgroundColor(View view, int dayColorRes, int nightColorRes, SkinMode skinMode) {
		view.setBackgroundColor(view.getResources().getColor(
				skinMode == SkinMode.NIGHT ? nightColorRes : dayColorRes));
	}

	public static void updateImageResource(ImageView view, int dayResId, int nightResId, SkinMode skinMode) {
		view.setImageResource(skinMode == SkinMode.NIGHT ? nightResId : dayResId);
	}

	public static void updateCompoundDrawablesWithIntrinsicBounds(TextView view, int dayLeft, int nightLeft,
			int dayTop, int nightTop, int dayRight, int nightRight, int dayBottom, int nightBottom,
			SkinMode skinMode) {
		if (skinMode == SkinMode.NIGHT) {
			view.setCompoundDrawablesWithIntrinsicBounds(nightLeft, nightTop, nightRight, nightBottom);
		} else {
			view.setCompoundDrawablesWithIntrinsicBounds(dayLeft, dayTop, dayRight, dayBottom);
		}
	}
}

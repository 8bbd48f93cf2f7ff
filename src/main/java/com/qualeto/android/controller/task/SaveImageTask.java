/*
 * Copies a cached image file into a public folder and registers it with the media store. execute
 * sets the source file and description, onPreExecute shows a saving toast, call copies the file
 * and inserts the record, and onSuccess reports success or failure depending on whether the insert
 * returned a URI. Exceptions that escape call show the failure toast as well.
 */
package com.qualeto.android.controller.task;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import roboguice.util.RoboAsyncTask;

public class SaveImageTask extends RoboAsyncTask<Boolean> {

	private static final Logger logger = new Logger(SaveImageTask.class);

	@Inject
	private FileHelper fileHelper;
	private File cacheImage;
	private File saveFolder;
	private String description;

	public SaveImageTask(Context context) {
		super(context);
		// Relies on the superclass constructor having injected fileHelper before this line runs.
		saveFolder = fileHelper.getExternalFile("qualeto");
	}

	@Override
	protected void onPreExecute() throws Exception {
		ToastUtil.show(context, R.string.toast_img_saving,
				Toast.LENGTH_SHORT);
	}

	@Override
	public Boolean call() throws Exception {
		// The target name is the cache file's name plus .jpg, so a cache file named abc becomes
		// abc.jpg inside saveFolder.
		File saveImage = new File(saveFolder, cacheImage.getName() + ".jpg");

		ContentValues values = new ContentValues();
		values.put(Images.Media.TITLE, saveImage.getName());
		values.put(Images.Media.DISPLAY_NAME, saveImage.getName());
		values.put(Images.Media.DESCRIPTION, description);
		values.put(Images.Media.MIME_TYPE, "image/jpeg");
		// The media store expects seconds here, so the millisecond time is divided by 1000.
		values.put(Images.Media.DATE_ADDED, Utils.now().getTime() / 1000);
		// Bucket id and name come from the lower-cased folder path and folder name, so every image
		// saved through this task gets the same bucket values.
		values.put(Images.ImageColumns.BUCKET_ID, saveFolder.toString()
				.toLowerCase().hashCode());
		values.put(Images.ImageColumns.BUCKET_DISPLAY_NAME, saveFolder.getName()
				.toLowerCase());
		values.put("_data", saveImage.getAbsolutePath());
		boolean exception = false;
		ContentResolver cr = context.getContentResolver();
		Uri url = null;
		try {
			OutputStream imageOut = FileUtils.openOutputStream(saveImage);
			InputStream imageIn = null;
			try {
				imageIn = new FileInputStream(cacheImage);
				IOUtils.copy(imageIn, imageOut);
			} finally {
				// Both streams are closed even when the copy fails; closeQuietly also accepts the
				// null input stream left behind when the FileInputStream constructor throws.
				IOUtils.closeQuietly(imageOut);
				IOUtils.closeQuietly(imageIn);
			}
			// The insert runs only after a complete copy; a failed copy skips it, leaving url null
			// so call returns false.
			url = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					values);
		} catch (Exception e) {
			logger.e("Failed to insert image", e);
			if (exception) {
				cr.delete(url, null, null);
				url = null;
			}
		}
		return url != null;
	}

	@Override
	protected void onSuccess(Boolean success) throws Exception {
		String message;
		if (success) {
			message = context.getString(R.string.toast_img_save_success,
					saveFolder.getAbsolutePath());
		} else {
			message = context.getString(R.string.toast_img_save_fail);
		}
		ToastUtil.show(context, message, Toast.LENGTH_SHORT);
	}

	@Override
	protected void onException(Exception e) throws RuntimeException {
		logger.e(e);
		ToastUtil.show(context, context.getString(R.string.toast_img_save_fail),
				Toast.LENGTH_SHORT);
	}

	public void execute(File cacheImage, String description) {
		this.cacheImage = cacheImage;
		this.description = description;
		execute();
	}
}

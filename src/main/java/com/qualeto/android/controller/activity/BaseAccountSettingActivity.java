/*
 * Lets the login user view and change their avatar, screen name and profile text, and reports back
 * whether anything changed. onCreate fills the views from the stored login user and builds an
 * avatar menu that launches either the camera or an image picker. Results from those screens and
 * from the profile, screen-name and account-binding screens arrive in onActivityResult. There the
 * matching view is refreshed and updateProfile is set. Picked or captured images are scaled and
 * centre-cropped to a square, then uploaded by a background task; finish returns RESULT_OK only if
 * some change succeeded.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.ListPopupMenuAdapter;
import com.qualeto.android.controller.adapter.PopupMenuAdapter;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.TextUtil;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ListPopupMenu;
import com.qualeto.model.domain.mobile.MobileUser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;

public abstract class BaseAccountSettingActivity extends TrackedRoboActivity {

	// edge length of the uploaded square avatar, in pixels
	private static final int AVATAR_SIZE = 120;

	/**
	 * Set to true once any edit succeeds and never reset; finish reads it to decide whether to
	 * report RESULT_OK.
	 */
	private boolean updateProfile;

	private ListPopupMenu<String> chooseAvatarMenu;

	private ImageView avatar;

	private TextView screenName;

	private TextView description;

	@Inject
	private UserService userService;

	@Inject
	private HttpHelper httpHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_setting);

		initTopBar();
		initViews();

		// 设置头像选择菜单
		chooseAvatarMenu = new ListPopupMenu<String>(this, imageLoader.skinMode()) {
			@Override
			protected PopupMenuAdapter<String> createAdapter(Context context) {
				return new ListPopupMenuAdapter(context, R.array.choose_avatar_from);
			}

			// Position 0 is the camera and 1 the gallery picker, so this order must match the
			// choose_avatar_from array; any other position does nothing.
			@Override
			protected void onMenuItemClicked(View view, int position) {
				final Intent intent;
				switch (position) {
				case 0:
					// With no output file given, the camera app returns only a small bitmap in the
					// "data" extra, which the result handler reads.
					intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					startActivityForResult(intent, R.id.request_code_image_capture_activity);
					break;
				case 1:
					intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture)), R.id.request_code_image_pick_activity);
				}
			}
		};
	}

	@Override
	public void finish() {
		// The result is set before super.finish so the caller can see it; without a change, the
		// default result stands.
		if (updateProfile) {
			setResult(RESULT_OK);
		}
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than OK are ignored here but are still passed to super at the end.
		if (RESULT_OK == resultCode) {
			if (R.id.request_code_profile_setting_activity == requestCode) {
				TextUtil.setAccountInfo(description,
						StringUtils.defaultString(userService.getLoginUserInfo().getUser().getDescription()),
						getString(R.string.personal_profile), true,
						imageLoader.skinMode());
				updateProfile = true;
			} else if (R.id.request_code_image_capture_activity == requestCode) {
				final Bitmap bitmap = (Bitmap) data.getParcelableExtra("data");
				if (bitmap != null) {
					cropAndUploadImage(bitmap);
				} else {
					ToastUtil.show(this, R.string.toast_upload_avatar_fail, Toast.LENGTH_SHORT);
				}
			} else if (R.id.request_code_image_pick_activity == requestCode) {
				Uri selectedImage = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				
				// Resolves the content URI to a file path through the DATA column; if the query
				// yields no row, the pick-failure toast is shown.
				Cursor cursor = managedQuery(selectedImage, filePathColumn, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					String picturePath = cursor.getString(columnIndex);

					BitmapFactory.Options options = new BitmapFactory.Options();
					// This first pass reads only the dimensions, without loading pixels, to choose
					// a power-of-two sample size for the real decode.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(picturePath, options);
					// The sample size is based on the shorter side, so after sampling that side is
					// still at least AVATAR_SIZE if it started that large.
					int sampleSize = sampleSize(Math.min(options.outWidth,
							options.outHeight), AVATAR_SIZE);
					
					options = new BitmapFactory.Options();
					options.inSampleSize = sampleSize;
					
					// decodeFile returns null when the file cannot be decoded; cropAndUploadImage
					// turns that into a toast.
					cropAndUploadImage(BitmapFactory.decodeFile(picturePath,options));
				} else {
					ToastUtil.show(this, R.string.toast_pick_avatar_fail, Toast.LENGTH_SHORT);
				}
			} else if (R.id.request_code_weibo_bindding_activity == requestCode || R.id.request_code_screen_name_setting_activity == requestCode) {
				UserService.LoginUserInfo userInfo = userService.getLoginUserInfo();
				
				// After these screens return, the screen name is shown as not editable, and the
				// email flag picks the single or lower rounded background.
				updateScreenNameBackground(false, userInfo.getEmail() == null, userInfo.getUser().getScreenName());
				updateProfile = true;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Halves size while it is still at least twice the target, doubling the result each time, for
	 * at most 10 rounds, so the result is a power of two from 1 to 1024. For example, size 1000
	 * and target 120 go 1000→500→250→125, giving 8, and 125 is still at least 120.
	 */
	private int sampleSize(int size, int target) {
		int result = 1;
		int maxRound = 10;
		while (maxRound-- > 0 && size >= 2 * target) {
			size /= 2;
			result *= 2;
		}
		return result;
	}

	private void cropAndUploadImage(Bitmap bitmap) {
		if (bitmap == null) {
			ToastUtil.show(this, R.string.toast_pick_avatar_fail, Toast.LENGTH_SHORT);
		} else {
			int resizeWidth;
			int resizeHeight;

			// Scales so the shorter side becomes AVATAR_SIZE and the longer side keeps the aspect
			// ratio, truncated by integer division; for example, 300×400 becomes 120×160.
			if (bitmap.getWidth() < bitmap.getHeight()) {
				resizeWidth = AVATAR_SIZE;
				resizeHeight = AVATAR_SIZE * bitmap.getHeight() / bitmap.getWidth();
			} else {
				resizeWidth = AVATAR_SIZE * bitmap.getWidth() / bitmap.getHeight();
				resizeHeight = AVATAR_SIZE;
			}
			
			bitmap = Bitmap.createScaledBitmap(bitmap, resizeWidth, resizeHeight, false);
			int x = 0;
			int y = 0;
			// Centres the square crop on the longer side: for 120×160, y = (160 - 120) / 2 = 20.
			if (resizeWidth < resizeHeight) {
				y = (resizeHeight - AVATAR_SIZE) / 2;
			} else {
				x = (resizeWidth - AVATAR_SIZE) / 2;
			}
			bitmap = Bitmap.createBitmap(bitmap, x, y, AVATAR_SIZE, AVATAR_SIZE);
			
			new UploadAvatarTask(this, bitmap).execute();
		}
	}
	
	private class UploadAvatarTask extends ProgressAsyncTask<Boolean> {
		private Bitmap bmp;

		protected UploadAvatarTask(Context context, Bitmap bmp) {
			super(context);
			this.bmp = bmp;
		}

		@Override
		public Boolean call() throws Exception {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
				// PNG is lossless, so the compressor ignores the quality argument of 0.
				if (bmp.compress(Bitmap.CompressFormat.PNG, 0, bos)) {
					final byte[] data = bos.toByteArray();
					return httpHelper.multipartPost("setting/pic", data,
							"avatar.png", "image/png", Boolean.class,
							"success");
				} else {
					throw new IOException("Compress avatar image fail.");
				}
			} finally {
				bos.close();
			}
		}

		@Override
		protected void onSuccess(Boolean result) throws Exception {
			// Any other result, including null, throws an IOException instead of updating the
			// avatar view.
			if (Boolean.TRUE == result) {
				avatar.setImageBitmap(bmp);
				updateProfile = true;
			} else {
				throw new IOException("Update load avatar fail.");
			}
		}

		@Override
		protected void processOwnException(Exception e)
				throws RuntimeException {
			// Reports every exception passed here with the same upload-failed toast, without using
			// its details.
			ToastUtil.show(context, R.string.toast_upload_avatar_fail, Toast.LENGTH_SHORT);
		}
		
	}

	private void initViews() {
		avatar = (ImageView) findViewById(R.id.avatar);
		screenName = (TextView) findViewById(R.id.screen_name);
		description = (TextView) findViewById(R.id.description);
		
		final TextView email = (TextView) findViewById(R.id.email);

		UserService.LoginUserInfo userInfo = userService.getLoginUserInfo();
		MobileUser loginUser = userInfo.getUser();
		imageLoader.displayAvatar(loginUser.getImageName(), avatar);
		
		// With no email, the email row is hidden, and the screen name row then takes the single
		// rounded background instead of the lower one.
		if (userInfo.getEmail() == null) {
			email.setVisibility(View.GONE);
		} else {
			TextUtil.setAccountInfo(email, StringUtils.defaultString(userInfo.getEmail()), getString(R.string.login_email), false, imageLoader.skinMode());
		}
		
		// the screen name is editable only while it starts with "_"
		updateScreenNameBackground(loginUser.getScreenName().startsWith("_"), userInfo.getEmail() == null, loginUser.getScreenName());
		
		TextUtil.setAccountInfo(description, StringUtils.defaultString(loginUser.getDescription()), getString(R.string.personal_profile), true, imageLoader.skinMode());
	}

	private void updateScreenNameBackground(boolean canChangeScreenName, boolean isEmailHidden, String name) {
		// When editable, the row gets an arrow icon and a click that opens the screen-name setting
		// screen; otherwise both are removed so an earlier listener cannot reopen that screen.
		if (canChangeScreenName) {
			screenName.setCompoundDrawablesWithIntrinsicBounds(0, 0, imageLoader.isDayMode() ? R.drawable.triangle_right : R.drawable.triangle_right_night, 0);
			screenName.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Utils.startActivityForResult(BaseAccountSettingActivity.this, R.string.uri_screenname_setting_component, null, R.id.request_code_screen_name_setting_activity);
				}
			});
			if (isEmailHidden) {
				Utils.updateViewBackgroundResource(screenName, R.drawable.round_corner_item_single_bg , R.drawable.round_corner_item_single_bg_night, imageLoader.skinMode());
			} else {
				Utils.updateViewBackgroundResource(screenName, R.drawable.round_corner_item_below_bg, R.drawable.round_corner_item_below_bg_night, imageLoader.skinMode());
			}
		} else {
			screenName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			screenName.setOnClickListener(null);
			if (isEmailHidden) {
				Utils.updateViewBackgroundResource(screenName, R.drawable.round_corner_item_single_bg_normal, R.drawable.round_corner_item_single_bg_normal_night, imageLoader.skinMode());
			} else {
				Utils.updateViewBackgroundResource(screenName, R.drawable.round_corner_item_below_bg_normal,  R.drawable.round_corner_item_below_bg_normal_night, imageLoader.skinMode());
			}
		}
		
		// Padding is reapplied last because setting a background resource replaces the view's
		// padding with the drawable's padding.
		final int padding = getResources().getDimensionPixelOffset(R.dimen.round_corner_bg_item_padding);
		TextUtil.setAccountInfo(screenName, name, getString(R.string.login_name), canChangeScreenName, imageLoader.skinMode());
		screenName.setPadding(padding, 0, padding, 0);
	}

	protected abstract void initTopBar();

	public void changeAvatar(View view) {
		chooseAvatarMenu.show();
	}

	public void changeUserProfile(View view) {
		Utils.startActivityForResult(this, R.string.uri_profile_setting_component, null, R.id.request_code_profile_setting_activity);
	}
	
	@Override
	public void updateSkins(SkinMode skinMode) {
		// Applies the night resources whatever skinMode is passed.
		findViewById(R.id.container).setBackgroundResource(R.color.color_6);
		
		Utils.updateViewBackgroundResource(findViewById(R.id.layout_item_avatar), R.drawable.round_corner_item_single_bg_night);
		Utils.updateViewBackgroundResource(findViewById(R.id.email), R.drawable.round_corner_item_above_bg_normal_night);
		Utils.updateViewBackgroundResource(description, R.drawable.round_corner_item_single_bg_night);
		
		((TextView) findViewById(R.id.change_avatar)).setTextColor(getResources().getColor(R.color.color_4));
		((TextView) findViewById(R.id.email)).setTextColor(getResources().getColor(R.color.color_4));
		screenName.setTextColor(getResources().getColor(R.color.color_4));
		((TextView) findViewById(R.id.change_avatar)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.triangle_right_night, 0);
		description.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.triangle_right_night, 0);

	}

}

/*
 * An activity base that lets the user edit and post a text about one item to a chosen social app.
 * onCreate reads the item id and target app, builds the top bar and edit box, then fetches
 * prefilled text and an optional image from "share/get". The top bar button is share when the
 * user's detail info lists the app as bound, and authorize otherwise. Authorizing uses Sina SSO
 * for SINA and a web view for other apps. Any successful login or bind switches the button to
 * share. A text watcher keeps numRemain current, and numRemain gates posting to "share".
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.task.BindBySSOTask;
import com.qualeto.android.controller.task.LoadAuthorizeUrlTask;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.controller.task.LoginBySSOTask;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.model.domain.ShareInfo;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.domain.UserDetailInfo;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.SinaSSOAuthCallback;
import com.qualeto.android.model.helper.SinaSSOHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

public abstract class BaseShareActivity extends EditActivity {

	private static final String EXTRA_ITEM_ID = "itemId";
	private static final String EXTRA_APP_TO_SHARE = "appToShare";
	/**
	 * Limit on the text's display length as measured by Utils.getDisplayLength; numRemain equals
	 * this value exactly when that length is zero.
	 */
	private static final int CONTENT_MAX_LENGTH = 140;

	private String itemId;
	protected MobileSocialConnectApp appToShare;
	/**
	 * Image value from the "share/get" response; when it is null or empty, the flag image is
	 * hidden and no "img" parameter is posted.
	 */
	private String shareImage;

	/**
	 * CONTENT_MAX_LENGTH minus the display length, so it goes negative past the limit. Example: a
	 * display length of 150 gives -10, which blocks sharing.
	 */
	private int numRemain;

	@Inject
	private HttpHelper httpHelper;
	@Inject
	private JacksonMapper jacksonMapper;
	@Inject
	private LoadUserDetailInfoTask loadUserDetailInfoTask;
	@Inject
	private UserService userService;

	/**
	 * Created only when SINA authorization starts; onActivityResult forwards the SSO result to it,
	 * or shows a failure toast if it is still null.
	 */
	private SinaSSOHelper ssoHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Values are read from the bundle returned for savedInstanceState, and onSaveInstanceState
		// writes back the same two keys.
		Bundle bundle = getExtras(savedInstanceState);
		itemId = bundle.getString(EXTRA_ITEM_ID);
		appToShare = (MobileSocialConnectApp) bundle
				.getSerializable(EXTRA_APP_TO_SHARE);
		initTopBar();
		initEditLayout();
		new GetShareContentTask(this, itemId, appToShare).execute();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(EXTRA_ITEM_ID, itemId);
		outState.putSerializable(EXTRA_APP_TO_SHARE, appToShare);
		super.onSaveInstanceState(outState);
	}

	/**
	 * The button is only set once the detail load calls back. A failed load, or no login at all,
	 * shows the authorize button.
	 */
	protected void initTopBar() {
		if (userService.isLoggedIn()) {
			loadUserDetailInfoTask.execute(this, false,
					new LoadUserDetailInfoTask.LoadCallback() {
						@Override
						protected void onSuccess(Context context,
								UserDetailInfo userDetailInfo) {
							// Bound means appToShare is a key in the user's app user names map.
							updateTopbar(userDetailInfo.getUserDetail()
									.getAppUserNames()
									.containsKey(appToShare));
						}

						@Override
						protected void onException(Context context, Exception e) {
							updateTopbar(false);
						}
					});
		} else {
			updateTopbar(false);
		}
	}

	public void updateTopbar(boolean isBound) {
		int btnTextRes;
		View.OnClickListener onClickListener;
		if (isBound) {
			btnTextRes = R.string.share;
			onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Checks run in order: over the limit, then empty (numRemain equal to the
					// maximum means display length 0), and only then posting.
					if (numRemain < 0) {
						ToastUtil.show(BaseShareActivity.this,
								getString(R.string.toast_not_share,
										CONTENT_MAX_LENGTH),
								Toast.LENGTH_SHORT);
					} else if (numRemain == CONTENT_MAX_LENGTH) {
						ToastUtil.show(BaseShareActivity.this,
								R.string.toast_empty_share,
								Toast.LENGTH_SHORT);
					} else {
						new ShareArticleTask(BaseShareActivity.this).execute();
					}
				}
			};
		} else {
			btnTextRes = R.string.authorize;
			onClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// SINA tries SSO first; cancelling SSO falls back to web view authorization,
					// as other apps do directly.
					if (appToShare == MobileSocialConnectApp.SINA) {
						ssoHelper = new SinaSSOHelper(
								BaseShareActivity.this);
						ssoHelper.authorize(new SinaSSOAuthCallback() {
							@Override
							public void onComplete(final Map<String, Object> ssoParams) {
								// A logged-in user gets the Sina account bound through
								// "tool/sso?app=SINA"; otherwise the SSO parameters are used to
								// log in.
								if (userService.isLoggedIn()) {
									new BindBySSOTask(
											BaseShareActivity.this,
											"tool/sso?app=SINA") {

										@Override
										protected void onSuccess(
												JsonNode jsonNode)
												throws Exception {
											String error = jacksonMapper
													.fromJson(
															jsonNode,
															String.class,
															"error");
											// A missing "error" field in the response means the
											// bind worked, so detail info is reloaded and the
											// button becomes share; otherwise the server's message
											// is shown.
											if (error == null) {
												loadUserDetailInfoTask.execute(
														context, true, null);
												updateTopbar(true);
											} else {
												ToastUtil.show(
														getApplicationContext(),
														error,
														Toast.LENGTH_LONG);
											}
										}
									}.execute(ssoParams);
								} else {
									new LoginBySSOTask(BaseShareActivity.this) {
										@Override
										protected void afterLogin() {
											loginSuccessfully();
										}
									}.execute(ssoParams);
								}
							}
							
							@Override
							public void onCancel() {
								authorizeByWebView();
							}
							
							@Override
							public void onError(String error) {
								ToastUtil.show(getApplicationContext(), R.string.toast_login_weibo_failed,
										Toast.LENGTH_SHORT);
							}
						});
					} else {
						authorizeByWebView();
					}
				}
			};
		}
		// Subclasses decide how the button text and listener are shown.
		updateTopBarButton(btnTextRes, onClickListener);
	}

	protected abstract void updateTopBarButton(int btnTextRes,
			View.OnClickListener onClickListener);

	@Override
	protected void initEditLayout() {
		super.initEditLayout();
		// Run once before the watcher is attached so the counter and button match the initial
		// text.
		updateShareState();
		editBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateShareState();
			}
		});
	}

	private void updateShareState() {
		String content = editBox.getText().toString();
		numRemain = CONTENT_MAX_LENGTH - Utils.getDisplayLength(content);
		delete.setText(String.valueOf(numRemain));
		// The button's enabled state uses the raw character count, while the counter uses display
		// length, so over-limit text still enables the button and is stopped in onClick.
		updateBtnState(content.length() > 0);
	}

	protected abstract void updateBtnState(boolean enabled);

	@Override
	public void updateSkins(SkinMode skinMode) {
		super.updateSkins(skinMode);
		// These resources are applied for every skinMode value.
		this.findViewById(R.id.container).setBackgroundResource(R.color.color_6);
		((ImageView) findViewById(R.id.img_flag))
				.setImageResource(R.drawable.ic_img_flag_night);
		((ImageView) findViewById(R.id.at))
				.setImageResource(R.drawable.at_button_night);
	}

	/**
	 * Loads the text and image to prefill. Its appToShare field shadows the outer one but receives
	 * the same value in onCreate.
	 */
	private class GetShareContentTask extends ProgressAsyncTask<ShareInfo> {

		private String articleId;
		private MobileSocialConnectApp appToShare;

		protected GetShareContentTask(Context context, String articleId,
				MobileSocialConnectApp appToShare) {
			super(context, R.string.message_get_share_content);
			this.articleId = articleId;
			this.appToShare = appToShare;
		}

		@Override
		public ShareInfo call() throws Exception {
			Map<String, Object> parameters = new HashMap<String, Object>();
			parameters.put("id", articleId);
			parameters.put("app", appToShare);
			// The response's "content" and "shareImage" fields become the ShareInfo.
			JsonNode jsonResult = httpHelper.get("share/get", parameters);
			return new ShareInfo(jacksonMapper.fromJson(jsonResult,
					String.class, "content"), jacksonMapper.fromJson(jsonResult,
							String.class, "shareImage"));
		}

		@Override
		protected void onSuccess(ShareInfo shareArticleContent)
				throws Exception {
			// setText fires the text watcher, which recomputes numRemain and the button state.
			editBox.setText(shareArticleContent.getContent());
			shareImage = shareArticleContent.getShareImage();
			ImageView img = (ImageView) BaseShareActivity.this
					.findViewById(R.id.img_flag);
			img.setVisibility(shareImage == null || shareImage.length() == 0 ? View.GONE
					: View.VISIBLE);
		}
	}

	/**
	 * Posts the current text, plus the image when present, for appToShare. Success closes the
	 * activity.
	 */
	private class ShareArticleTask extends ProgressAsyncTask<Void> {

		protected ShareArticleTask(Context context) {
			super(context, R.string.message_share_to_weibo);
		}

		@Override
		public Void call() throws Exception {
			Map<String, Object> parameters = new HashMap<String, Object>();
			parameters.put("content", editBox.getText().toString());
			if (shareImage != null && shareImage.length() != 0) {
				parameters.put("img", shareImage);
			}
			parameters.put("app", appToShare);
			httpHelper.postNoResponse("share", parameters);
			return null;
		}

		@Override
		protected void onSuccess(Void result) throws Exception {
			ToastUtil.show(context, R.string.toast_success_share,
					Toast.LENGTH_SHORT);
			// The activity closes here without setting a result code; RESULT_OK is set only in
			// loginSuccessfully.
			finish();
		}

		@Override
		protected void processOwnException(Exception e) throws RuntimeException {
			ToastUtil.show(context, R.string.toast_fail_share,
					Toast.LENGTH_SHORT);
		}
	}

	/**
	 * The web view flow reports back through onActivityResult under
	 * request_code_weibo_oauth_activity.
	 */
	private void authorizeByWebView() {
		new LoadAuthorizeUrlTask(BaseShareActivity.this, appToShare, true)
				.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// request codes are compared by their lower 16 bits
		if (requestCode == (short) R.id.request_code_weibo_oauth_activity) {
			// Either the Sina or the QQ OAuth result code counts as a successful login.
			if (resultCode == R.id.result_code_sina_oauth
					|| resultCode == R.id.result_code_qq_oauth) {
				loginSuccessfully();
			}
		} else if (requestCode == (short) R.id.request_code_sina_sso) {
			if (ssoHelper != null) {
				ssoHelper.onAuthorizeResult(requestCode, resultCode, data);
			} else {
				ToastUtil.show(getApplicationContext(), R.string.toast_login_weibo_failed,
						Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * Reloads user detail info, switches the button to share, and sets RESULT_OK so the activity
	 * that called startFrom sees it.
	 */
	private void loginSuccessfully() {
		loadUserDetailInfoTask.execute(BaseShareActivity.this, true, null);
		updateTopbar(true);
		setResult(Activity.RESULT_OK);
	}

	/**
	 * Launches the share component for a result under request_code_share_activity, carrying the
	 * app and article id that onCreate reads.
	 */
	public static void startFrom(Activity activity,
			MobileSocialConnectApp appToShare, String articleId) {
		Bundle bundle = new Bundle();
		bundle.putSerializable(EXTRA_APP_TO_SHARE, appToShare);
		bundle.putString(EXTRA_ITEM_ID, articleId);
		Utils.startActivityForResult(activity, R.string.uri_share_component,
				bundle, R.id.request_code_share_activity);
	}

	/**
	 * Starts the at-user list for a result; this class's onActivityResult does not handle that
	 * request code.
	 */
	public void showAtUserListPage(View view) {
		Utils.startActivityForResult(this, R.string.uri_at_user_list_component,
				null, R.id.request_code_at_user_list_activity);
	}

}

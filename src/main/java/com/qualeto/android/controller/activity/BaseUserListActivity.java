/*
 * A paged list of users who liked an item or a comment. userListIdType picks "item/like/users" for
 * ITEM_ID and "comment/like/users" otherwise. One LoadUsersTask serves both the first load, which
 * sends no page and replaces the list, and each load-more, which sends the next page and appends.
 * After each load, load-more stays enabled until the next page number equals the page count. Pull
 * refresh is disabled.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.UserListAdapter;
import com.qualeto.android.controller.task.ProgressWithLoginAccessTask;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.domain.UserListIdType;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobileUserInfo;
import com.qualeto.model.service.JacksonMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

public abstract class BaseUserListActivity extends LoginAccessActivity {

	private static final String EXTRA_ID = "id";
	private static final String EXTRA_USER_LIST_ID_TYPE = "userListIdType";

	private String id;
	protected UserListIdType userListIdType;
	private UserListAdapter adapter;
	private XListView listView;
	/**
	 * A single instance is reused, so its paging state carries over between loads.
	 */
	private LoadUsersTask loadUsersTask;

	@Inject
	private UserService userService;

	@Override
	protected void onAccessibleCreate(Bundle savedInstanceState) {
		Bundle bundle = getExtras(savedInstanceState);
		id = bundle.getString(EXTRA_ID);
		userListIdType = (UserListIdType) bundle
				.getSerializable(EXTRA_USER_LIST_ID_TYPE);
		setContentView(R.layout.activity_list);
		listView = (XListView) findViewById(R.id.list_view);
		initTopBar();
		initListView();
		loadUsersTask = new LoadUsersTask(BaseUserListActivity.this);
		loadUsersTask.execute(true);
		listView.enablePullRefresh(false);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(EXTRA_ID, id);
		outState.putSerializable(EXTRA_USER_LIST_ID_TYPE, userListIdType);
		super.onSaveInstanceState(outState);
	}

	private void initListView() {
		listView.setOnLoadMoreListener(new XListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				loadUsersTask.execute(false);
			}
		});
		adapter = new UserListAdapter(BaseUserListActivity.this,
				UserListAdapter.UserListType.LIKER, userService.getLoginUserInfo().getUser(),
				imageLoader);
		listView.setAdapter(adapter);
	}
	
	@Override
	public void updateSkins(SkinMode skinMode) {
		this.findViewById(R.id.container).setBackgroundResource(R.color.color_6);
		listView.updateSkins(skinMode);
	}

	protected abstract void initTopBar();

	public static void startFrom(Context context, String id,
			UserListIdType userListIdType) {
		Bundle bundle = new Bundle();
		bundle.putString(EXTRA_ID, id);
		bundle.putSerializable(EXTRA_USER_LIST_ID_TYPE, userListIdType);
		Utils.startActivity(context, R.string.uri_user_list_component, bundle);
	}

	public void clickOnUser(View view) {
		BaseUserActivity.startFrom(BaseUserListActivity.this,
				(String) view.getTag());
	}

	private class LoadUsersTask extends
			ProgressWithLoginAccessTask<List<MobileUserInfo>> {

		private boolean forceUpdate;
		/**
		 * The page number from the last response plus one; it is sent as "p" on load-more.
		 */
		private int nextPageNumber;
		private int pageCount;

		@Inject
		private JacksonMapper jacksonMapper;
		@Inject
		private HttpHelper httpHelper;

		protected LoadUsersTask(Context context) {
			super(context);
		}

		@Override
		public List<MobileUserInfo> call() throws Exception {
			Map<String, Object> parameters = new HashMap<String, Object>();
			parameters.put("id", id);
			// The first load omits "p", leaving the page choice to the server.
			if (!forceUpdate) {
				parameters.put("p", nextPageNumber);
			}
			JsonNode jsonResult = httpHelper
					.get(userListIdType == UserListIdType.ITEM_ID ? "item/like/users"
							: "comment/like/users", parameters);
			// Example: pageNumber 3 with pageCount 5 gives nextPageNumber 4, so load-more stays
			// on; pageNumber 4 gives 5, which equals pageCount and turns it off.
			nextPageNumber = jacksonMapper
					.fromJson(jsonResult, Integer.class, "pageNumber") + 1;
			pageCount = jacksonMapper.fromJson(jsonResult, Integer.class,
					"pageCount");
			return jacksonMapper.fromJson(jsonResult,
					new TypeReference<ArrayList<MobileUserInfo>>() {
					}, "userInfos");
		}

		@Override
		protected void onSuccess(List<MobileUserInfo> users) throws Exception {
			if (forceUpdate) {
				adapter.setUsers(users);
			} else {
				adapter.addUsers(users);
			}
		}

		@Override
		protected void onFinally() throws RuntimeException {
			super.onFinally();
			// The check uses the paging values from the last successful response.
			listView.enablePullLoad(nextPageNumber != pageCount);
		}

		public void execute(boolean forceUpdate) {
			// The flag must be set before execute, because both call and onSuccess read it.
			this.forceUpdate = forceUpdate;
			execute();
		}

		@Override
		protected void processOwnException(Exception e) throws RuntimeException {
			// A failed load shows a toast and keeps the users already listed.
			ToastUtil.show(context, R.string.toast_load_error,
					Toast.LENGTH_SHORT);
		}
	}
}

/*
 * Supplies the fresh data for a ReadAndUpdateTask: the login user's complete followings list,
 * collected by requesting "user/list/followings" page by page and concatenating each page's
 * "userRelations". Loading failures show the load-error toast.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.util.ReadAndUpdateTask;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.model.domain.mobile.MobileUserInfo;
import com.qualeto.model.service.JacksonMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

public abstract class LoadFollowingsTask extends
		ReadAndUpdateTask<List<MobileUserInfo>> {
	@Inject
	private JacksonMapper jacksonMapper;

	protected LoadFollowingsTask(Context context,
			TypeReference<List<MobileUserInfo>> inRamDataTypeReference,
			Handler handler, String filename, boolean privateData) {
		super(context, inRamDataTypeReference, handler, filename,
				privateData);
	}

	@Override
	protected List<MobileUserInfo> getNew() throws IOException {
		List<MobileUserInfo> ret = new ArrayList<MobileUserInfo>();
		Map<String, Object> httpParams = new HashMap<String, Object>();
		// The request is keyed by the login user's name, taken from the inherited userService.
		httpParams.put("u", userService.getLoginUserInfo().getUser().getName());
		JsonNode root;
		int i = 0;
			int pageCount = 1;
			// pageCount is re-read from every response, so a reported count of 3 fetches pages 0,
			// 1 and 2; being a do-while, page 0 is requested even if the server reports 0 pages.
			do {
				httpParams.put("p", i);
				root = httpHelper.get("user/list/followings", httpParams);
				pageCount = jacksonMapper.fromJson(root, Integer.class, "pageCount");
				List<MobileUserInfo> pageInfos = jacksonMapper.fromJson(root,
						new TypeReference<ArrayList<MobileUserInfo>>() {}, "userRelations");
				ret.addAll(pageInfos);
				i++;
			} while (i < pageCount);
		return ret;
	}

	@Override
	protected void processOwnException(Exception e) throws RuntimeException {
		ToastUtil.show(context, R.string.toast_load_error, Toast.LENGTH_SHORT);
	}
}

/*
 * Loads a user's update list of a given type through the user/update/v2/get endpoint, built on the
 * shared update-loading base. After the base's onPreExecute, it adds m (the action time for the
 * current load mode), n (the screen name) and type. getFilename gives each type and screen name
 * its own file under userUpdates. After the base handles a reply, the entries adapter is told to
 * redraw.
 */
package com.qualeto.android.controller.task;

import android.content.Context;

import com.qualeto.android.model.domain.UserUpdateType;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.XListView;

import org.codehaus.jackson.JsonNode;

public class LoadUserUpdatesTask extends AbstractLoadUpdatesTask {
	private String screenName;
	private UserUpdateType userUpdateType;

	public LoadUserUpdatesTask(Context context, XListView updateInfoListView, boolean shouldSave,
			String screenName, UserUpdateType userUpdateType) {
		super(context, "user/update/v2/get", updateInfoListView, shouldSave, false);
		this.screenName = screenName;
		this.userUpdateType = userUpdateType;
	}

	@Override
	protected void onPreExecute() throws Exception {
		super.onPreExecute();
		addParam("m", getActionTimeInMs(loadMode));
		addParam("n", screenName);
		addParam("type", userUpdateType.name());
	}

	@Override
	public String getFilename() {
		return Utils.filePath("userUpdates/" + userUpdateType.name(), screenName);
	}

	@Override
	protected void onSuccess(JsonNode result) throws Exception {
		super.onSuccess(result);
		updateEntriesAdapter.notifyDataSetChanged();
	}
}

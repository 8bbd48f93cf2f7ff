/*
 * Toggles whether the login user follows another user, then lets a subclass refresh its adapter.
 * call() posts the user name as parameter u to the delete endpoint when the user is already
 * followed and to the add endpoint otherwise. onSuccess then calls updateAdapter.
 */
package com.qualeto.android.controller.task;

import android.content.Context;

import com.google.inject.Inject;
import com.qualeto.android.model.helper.HttpHelper;

import java.util.HashMap;
import java.util.Map;

public abstract class ChangeRelationTask extends QualetoAsyncTask<Void> {

	@Inject
	private HttpHelper httpHelper;
	private String userName;
	private boolean following;

	protected ChangeRelationTask(Context context) {
		super(context);
	}

	@Override
	public Void call() throws Exception {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("u", userName);
		if (following) {
			httpHelper.post("user/follow/delete", parameters);
		} else {
			httpHelper.post("user/follow/add", parameters);
		}
		return null;
	}

	@Override
	protected void onSuccess(Void t) throws Exception {
		updateAdapter();
	}

	protected abstract void updateAdapter();

	/**
	 * The Boolean is unboxed into the primitive field, so passing null throws a
	 * NullPointerException before anything is sent.
	 */
	public void execute(String userName, Boolean following) {
		this.userName = userName;
		this.following = following;
		execute();
	}
}

package com.qualeto.android.controller.activity;

import android.content.Intent;
import android.os.Bundle;

import com.qualeto.android.commons.R;
import com.qualeto.android.util.Utils;

public abstract class BasePrivateMsgReceiverListActivity extends AbstractReceiverListActivity {

	@Override
	protected void onReceiverItemClick(String screenName) {
		Bundle bundle = new Bundle();
		bundle.putString("friendName", screenName);
		Intent intent = Utils.createIntent(this, R.string.uri_message_detail_component, bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		startActivity(intent);
		finish();
	}
}

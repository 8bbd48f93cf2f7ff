/*
 * Shows news pushes only while the push_important_news preference is on, which defaults to true;
 * returning null makes the base class post nothing.
 */
package com.qualeto.android.receiver;

import android.content.Context;
import android.content.Intent;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_9LWVAff.R;
import com.qualeto.android.model.helper.PreferencesHelper;

public class MessageReceiver extends BaseMessageReceiver {

  @Inject
  private PreferencesHelper prefHelper;

  @Override
  protected Intent handleNewsMessage(Context context, String itemId, String message) {
    if (!prefHelper.get(Boolean.class, R.id.push_important_news, true)) {
      return null;
    }
    return super.handleNewsMessage(context, itemId, message);
  }

}

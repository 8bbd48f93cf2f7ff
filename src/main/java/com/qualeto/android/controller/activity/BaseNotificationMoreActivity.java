/*
 * Lists the user's notifications in a single ListView, loading them once in onCreate through a
 * ProgressAsyncTask. The task fetches "notification/all" and removes five follow- and join-type
 * notifications before returning. It then hands the rest to the adapter in onSuccess. Tapping a
 * user view opens that user's page, with the view's tag as the identifier. Subclasses supply the
 * top bar. updateSkins switches only the container background.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.NotificationMoreListAdapter;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.model.domain.mobile.MobileNotification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jackson.type.TypeReference;

public abstract class BaseNotificationMoreActivity
    extends TrackedRoboActivity
{
    private NotificationMoreListAdapter notificationAdapter;

    @Inject
    private HttpHelper httpHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_more);
        initTopBar();
        notificationAdapter = new NotificationMoreListAdapter(this, imageLoader);
        ListView notificationList = (ListView)findViewById(R.id.notification_list);
        notificationList.setAdapter(notificationAdapter);
        new LoadNotificationsTask(this).execute();
    }

    protected abstract void initTopBar();
    
    public void clickOnUser(View view)
    {
        // The clicked view's tag must hold a String, otherwise this cast fails.
        BaseUserActivity.startFrom(this, (String)view.getTag());
    }

    private class LoadNotificationsTask
        extends ProgressAsyncTask<List<MobileNotification>>
    {
        protected LoadNotificationsTask(Context context)
        {
            super(context);
        }

        @Override
        public List<MobileNotification> call()
            throws Exception
        {
            // The request has no parameters. The list is read from the "notificationInfos" field
            // of the response.
            List<MobileNotification> notifications = httpHelper.get("notification/all",
                Collections.<String, Object> emptyMap(),
                new TypeReference<ArrayList<MobileNotification>>() {
                }, "notificationInfos");
            // 屏蔽好友邀请通知
            Iterator<MobileNotification> iter = notifications.iterator();
            // Removing through the iterator keeps the loop valid. Calling remove on the list
            // inside a for-each would throw ConcurrentModificationException.
            while (iter.hasNext()) {
                MobileNotification.MobileNotificationType type = iter.next().getType();
                // Five types are dropped: FOLLOW, INVITEE_JOIN, APP_FOLLOWING_JOIN,
                // EMAIL_CONTACT_JOIN and MOBILE_CONTACT_JOIN. Every other type stays.
                if (type == MobileNotification.MobileNotificationType.FOLLOW ||
                    type == MobileNotification.MobileNotificationType.INVITEE_JOIN ||
                    type == MobileNotification.MobileNotificationType.APP_FOLLOWING_JOIN ||
                    type == MobileNotification.MobileNotificationType.EMAIL_CONTACT_JOIN ||
                    type == MobileNotification.MobileNotificationType.MOBILE_CONTACT_JOIN) {
                    iter.remove();
                }
            }
            return notifications;
        }

        @Override
        protected void onSuccess(List<MobileNotification> notifications)
            throws Exception
        {
            // Receives the already filtered list, which may be empty if every notification was of
            // a removed type.
            notificationAdapter.setNotifications(notifications);
        }
    }

    @Override
    public void updateSkins(SkinMode skinMode)
    {
        // DAY uses list_bg_color. Any other skin mode uses color_6.
        findViewById(R.id.container).setBackgroundResource(
            skinMode == SkinMode.DAY ? R.color.list_bg_color : R.color.color_6);
    }
}

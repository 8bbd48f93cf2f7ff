package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.AppTestCase;
import com.qualeto.android.SITE.app_9LWVAff.R;
import com.qualeto.stub.UpdateRoutes;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NotificationMoreActivityTest extends AppTestCase {

    @Test
    public void listsWhatHappenedToOnesArticlesAndCommentsWithoutTheFollows() throws Exception {
        UpdateRoutes updates = UpdateRoutes.of(server);
        updates.likeItem("alice", "a1");
        updates.likeComment("bob", updates.comment("alice", "a1", "Mine", null));
        updates.comment("bob", "a1", "Nice one", null);
        logIn("alice");

        NotificationMoreActivity more = Robolectric.buildActivity(NotificationMoreActivity.class).setup().get();
        ListView list = (ListView) more.findViewById(R.id.notification_list);
        // the stand-in also answers Bob's follow of Alice (seed "follows"): the list leaves it out
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("Bob 评论了 Phones get lighter", description(list, 0));
        assertEquals("Bob 喜欢了我对 Phones get lighter 的评论 ", description(list, 1));
    }

    private static String description(ListView list, int i) {
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.description)).getText().toString();
    }
}

/*
 * Checks the chat list in the notification centre. openChats starts the main activity and picks
 * the notification item from the channel menu. It switches to the messages tab when no unread
 * messages make the centre open there itself. It then waits until the unread message count is
 * cleared. The test reads the chats and their unread badges, opens one chat for a result and
 * deletes both chats until the empty view shows. It then posts a new message as Bob and pulls to
 * refresh, which brings back a single chat with a badge of 1.
 */
package com.qualeto.android.controller.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.qualeto.android.AppTestCase;
import com.qualeto.android.commons.R;
import com.qualeto.android.config.MainApplication;
import com.qualeto.android.controller.activity.MainActivity;
import com.qualeto.android.controller.activity.MessageDetailActivity;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.view.XListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class PrivateMsgFragmentTest extends AppTestCase {

    /** Opens the notification centre from the menu; with unread messages only, it shows the messages tab itself. */
    public static PrivateMsgFragment openChats(MainApplication app) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("skipCover", true)).setup().get();
        // The unread state is read before the centre opens, because opening the messages tab
        // clears the count, and the wait below depends on that.
        boolean unread = app.getUnreadNotificationCount().getNumMsg() > 0;
        ChannelListFragment menu = main.getFragment(ChannelListFragment.class);
        // The menu is only clicked once its adapter has a current channel, so the click lands on a
        // loaded menu.
        waitFor(() -> menu.getChannelListAdapter().getCurrentChannel() != null);
        menu.clickOnItem(ChannelItem.NOTIFICATION);
        NotificationTabFragment tabs = main.getFragment(NotificationTabFragment.class);
        waitFor(() -> tabs.getView() != null);
        if (!unread) {
            // what a tap on the tab does (Robolectric's TabHost keeps no tab views to tap)
            ((TabHost) tabs.getView().findViewById(android.R.id.tabhost)).setCurrentTab(1);
        }
        // A count of 0 confirms the messages tab cleared the unread count, which also marks it as
        // fully opened.
        waitFor(() -> tabs.getCurrentFragment() instanceof PrivateMsgFragment
                && ((PrivateMsgFragment) tabs.getCurrentFragment()).getView() != null
                && app.getUnreadNotificationCount().getNumMsg() == 0);
        return (PrivateMsgFragment) tabs.getCurrentFragment();
    }

    /** The texts of the view with this id in each chat row, or "-" where it is hidden. */
    public static List<String> rows(PrivateMsgFragment chats, int id) {
        ListView list = (ListView) chats.getView().findViewById(R.id.chat_info_list);
        List<String> texts = new ArrayList<>();
        // Only laid-out children are read, unlike the adapter-based helpers. Children without a
        // view of this id, such as headers, are skipped by the null check.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(id);
            if (text != null) {
                texts.add(text.getVisibility() == View.VISIBLE ? text.getText().toString() : "-");
            }
        }
        return texts;
    }

    private void deleteChat(ListView list, int position, String menuText) throws Exception {
        // The long-click listener is called directly with the row's list position and position
        // minus one as the id. With the first chat at position 2, the id is 1.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position - 1);
        ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.menu_list);
        // The menu fills in asynchronously, and its first of two items is the delete action for
        // that chat, whose label is checked before the tap.
        waitFor(() -> menu.getChildCount() == 2);
        assertEquals(menuText, ((TextView) menu.getChildAt(0).findViewById(R.id.menu_item_name)).getText());
        menu.performItemClick(menu.getChildAt(0), 0, 0);
    }

    @Test
    public void chatListShowsTheChatsClearsTheUnreadCountOpensAndDeletesAChat() throws Exception {
        logIn("alice");
        ((MainApplication) app).getUnreadNotificationCount().setNumMsg(2);
        PrivateMsgFragment chats = openChats((MainApplication) app);
        waitFor(() -> rows(chats, R.id.screen_name).size() == 2);
        assertEquals(Arrays.asList("Bob", "Ivan"), rows(chats, R.id.screen_name));
        assertEquals(Arrays.asList("Come along", "Thanks for the article"), rows(chats, R.id.message));
        // Bob's chat shows an unread badge of 2, and Ivan's badge is hidden, so it reads as "-".
        assertEquals(Arrays.asList("2", "-"), rows(chats, R.id.notification_count));

        ListView list = (ListView) chats.getView().findViewById(R.id.chat_info_list);
        // Chats start at list position 2 because of the leading children, so position 3 is Ivan's
        // chat.
        list.performItemClick(list.getChildAt(3), 3, list.getItemIdAtPosition(3));
        ShadowActivity.IntentForResult opened = shadowOf(chats.getActivity()).getNextStartedActivityForResult();
        assertEquals(MessageDetailActivity.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals("Ivan", opened.intent.getStringExtra("friendName"));
        // The chat detail opens for a result with request code 37.
        assertEquals(37, opened.requestCode);

        deleteChat(list, 2, app.getString(R.string.menu_item_name_delete_chat, "Bob"));
        waitFor(() -> rows(chats, R.id.screen_name).equals(Arrays.asList("Ivan")));
        // Once Bob's chat is gone, Ivan's chat moves up to position 2, so the same position
        // deletes it.
        deleteChat(list, 2, app.getString(R.string.menu_item_name_delete_chat, "Ivan"));
        waitFor(() -> chats.getView().findViewById(R.id.empty_msg).getVisibility() == View.VISIBLE);

        HttpHelper http = inject(HttpHelper.class);
        String alice = http.getCookie();
        // Swapping in Bob's sign-in cookie sends the message as Bob. Alice's cookie is then
        // restored so the refresh loads her chats.
        http.setCookie(server.signIn("bob"));
        Map<String, Object> message = new HashMap<>();
        message.put("u", "Alice");
        message.put("c", "Are you there?");
        http.post("message/add", message);
        http.setCookie(alice);
        ((XListView) list).fakePullRefresh();
        waitFor(() -> rows(chats, R.id.screen_name).size() == 1);
        assertEquals(Arrays.asList("Are you there?"), rows(chats, R.id.message));
        // The new chat carries a badge of 1 for its one unread message, and the empty view hides
        // again.
        assertEquals(Arrays.asList("1"), rows(chats, R.id.notification_count));
        assertEquals(View.GONE, chats.getView().findViewById(R.id.empty_msg).getVisibility());
    }
}

/*
 * Checks that sync settings for the SINA app are read from the server, changed, saved and read
 * back. The open helper builds the settings activity with the app extra. It then waits for the
 * display style text to fill in and for the loading dialog to close. The test checks the defaults
 * and picks another display style from the selection dialog. It also turns on comment-like sync,
 * then reopens the screen and checks both changes came back from the server.
 */
package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.AppTestCase;
import com.qualeto.android.commons.R;
import com.qualeto.android.view.RadioSelectionDialog;
import com.qualeto.android.view.SettingCheckBox;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class WeiboSettingActivityTest extends AppTestCase {

    private WeiboSettingActivity open() throws Exception {
        Intent intent = new Intent(app, WeiboSettingActivity.class).putExtra("app", "SINA");
        WeiboSettingActivity activity = Robolectric.buildActivity(WeiboSettingActivity.class, intent).setup().get();
        TextView style = activity.findViewById(R.id.display_style);
        // Empty style text means the settings have not arrived yet, so this wait marks the end of
        // the settings load.
        waitFor(() -> style.getText().length() > 0 && !ShadowDialog.getLatestDialog().isShowing());
        return activity;
    }

    @Test
    public void aChangedSyncSettingIsSavedReadBackAndThePromptsAreAdded() throws Exception {
        logIn("bob");
        WeiboSettingActivity activity = open();
        TextView style = activity.findViewById(R.id.display_style);
        String[] styles = app.getResources().getStringArray(R.array.weibo_display_style);
        assertEquals(styles[0], style.getText().toString());
        assertTrue(((SettingCheckBox) activity.findViewById(R.id.like_article)).isChecked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sync_like_item_down_layout).getVisibility());
        assertFalse(((SettingCheckBox) activity.findViewById(R.id.like_comment)).isChecked());

        style.performClick();
        // Idling the main looper runs the posted work that shows the style dialog, so the dialog
        // can be found.
        shadowOf(Looper.getMainLooper()).idle();
        ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.selection_list);
        // Choice 3 is saved on the server as the like format {title} and is shown as styles[3]
        // when the screen reopens.
        shadowOf(choices).performItemClick(3);
        Map<String, Map<String, Object>> settings = server.shares.settings;
        // Saved settings are keyed as user/app. The prompts are compared as a set, so their order
        // does not matter.
        waitFor(() -> "{title}".equals(settings.get("bob/SINA").get("likeFormat")) && new HashSet<>(
                Arrays.asList("FIRST_ITEM_LIKE", "FIRST_COMMENT")).equals(server.shares.prompts.get("bob")));
        activity.findViewById(R.id.like_comment).performClick();
        waitFor(() -> Boolean.TRUE.equals(settings.get("bob/SINA").get("syncCommentLike")));

        activity = open();
        assertEquals(styles[3], ((TextView) activity.findViewById(R.id.display_style)).getText().toString());
        assertTrue(((SettingCheckBox) activity.findViewById(R.id.like_comment)).isChecked());
        // The reopened screen showed its own loading dialog after the style choice, so the latest
        // dialog is no longer the selection dialog.
        assertFalse(ShadowDialog.getLatestDialog() instanceof RadioSelectionDialog);
    }
}

/*
 * Checks that a description edited in ProfileSettingActivity reaches the test server and then
 * shows in AccountSettingActivity, whose own result on finishing is OK. The profile screen is
 * built from the intent the account screen started, and its result is passed back by hand.
 */
package com.qualeto.android.controller.activity;

import static com.qualeto.android.controller.activity.AccountSettingActivityTest.openAccountSetting;
import static com.qualeto.android.controller.activity.AccountSettingActivityTest.textOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.qualeto.android.AppTestCase;
import com.qualeto.android.commons.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ProfileSettingActivityTest extends AppTestCase {

    @Test
    public void savedProfileTextReachesTheServerAndShowsInAccountSettings() throws Exception {
        logIn("alice");
        AccountSettingActivity settings = openAccountSetting();
        // The description row starts the profile screen for a result.
        settings.findViewById(R.id.description).performClick();
        Intent open = shadowOf(settings).getNextStartedActivityForResult().intent;
        ProfileSettingActivity profile = Robolectric.buildActivity(ProfileSettingActivity.class, open).setup().get();
        EditText description = (EditText) profile.findViewById(R.id.description);
        // The field opens filled with alice's seeded description.
        assertEquals("Reads about phones", description.getText().toString());

        description.setText("Reads about phones and trains");
        profile.findViewById(R.id.right_text_btn).performClick();

        // The top-right button saves, and the screen finishes only after the server call returns,
        // hence the wait.
        waitFor(profile::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        assertEquals("Reads about phones and trains", server.user("alice").get("description").asText());
        shadowOf(settings).receiveResult(open, Activity.RESULT_OK, null);
        // endsWith allows any text the row shows before the description.
        assertTrue(textOf(settings, R.id.description).endsWith("Reads about phones and trains"));
        settings.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
    }
}

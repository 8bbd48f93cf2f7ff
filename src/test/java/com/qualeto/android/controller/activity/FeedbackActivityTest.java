/*
 * Checks the feedback screen without a login: send is disabled until the box has text, and sending
 * finishes the screen with exactly that one description recorded by the server.
 */
package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;

import com.qualeto.android.AppTestCase;
import com.qualeto.android.SITE.app_9LWVAff.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FeedbackActivityTest extends AppTestCase {

    @Test
    public void feedbackIsSentOnlyWithTextAndReachesTheServer() throws Exception {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        Button send = activity.findViewById(R.id.right_text_btn);
        assertFalse(send.isEnabled());

        ((EditText) activity.findViewById(R.id.edit_box)).setText("The list is great");
        assertTrue(send.isEnabled());
        send.performClick();

        waitFor(activity::isFinishing);
        // The server keeps every description it receives, so any extra or missing send fails this
        // equality.
        assertEquals(List.of("The list is great"), server.feedback.descriptions);
    }
}

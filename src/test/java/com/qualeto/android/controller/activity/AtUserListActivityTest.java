/*
 * Checks the @-user picker: it lists the logged-in user's followings, narrows them to names
 * containing the typed text, and finishes with the chosen name. names builds each row's view from
 * the adapter and reads its receiver name, so it sees what the list would draw.
 */
package com.qualeto.android.controller.activity;

import static com.qualeto.android.controller.activity.UserActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.AppTestCase;
import com.qualeto.android.commons.R;
import com.qualeto.android.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AtUserListActivityTest extends AppTestCase {

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.receiver_name))
                    .getText().toString());
        }
        return names;
    }

    @Test
    public void pickerFiltersAllFollowingsByTheTypedTextAndReturnsTheChosenName() throws Exception {
        logIn("alice");
        // start is the helper from UserActivityTest.
        AtUserListActivity picker = start(AtUserListActivity.class,
                Utils.createIntent(app, R.string.uri_at_user_list_component, null));
        ListView list = (ListView) picker.findViewById(R.id.receiver_list);

        waitFor(() -> names(list).size() == 3);
        assertEquals("[Bob, Hana, Ivan]", names(list).toString());
        ((EditText) picker.findViewById(R.id.search_box)).setText("an");
        assertEquals("[Hana, Ivan]", names(list).toString());

        // Position 0 now refers to the filtered rows, so the pick returns Hana, not Bob.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("Hana", shadowOf(picker).getResultIntent().getStringExtra("friendName"));
    }
}

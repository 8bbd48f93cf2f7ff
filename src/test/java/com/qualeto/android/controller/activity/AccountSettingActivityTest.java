/*
 * Checks that a camera photo becomes the user's avatar. The account settings screen shows the
 * profile, the avatar row's menu starts an image-capture intent, and the returned bitmap is
 * uploaded. The upload is checked on the server's user record: a 120 by 120 image whose name
 * starts with the login and a dash. It is then checked in the avatar view of the settings screen
 * and of the user's own page. The two static helpers are package-visible for other tests.
 */
package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.AppTestCase;
import com.qualeto.android.commons.R;
import com.qualeto.android.util.Utils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class AccountSettingActivityTest extends AppTestCase {

    /**
     * Builds the intent from the component URI string resource, then runs the activity through its
     * full setup.
     */
    static AccountSettingActivity openAccountSetting() {
        Intent intent = Utils.createIntent(RuntimeEnvironment.getApplication(), R.string.uri_account_setting_component, null);
        return Robolectric.buildActivity(AccountSettingActivity.class, intent).setup().get();
    }

    static String textOf(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aPhotoFromTheCameraBecomesTheAvatarOnTheServer() throws Exception {
        logIn("alice");
        AccountSettingActivity settings = openAccountSetting();
        assertTrue(textOf(settings, R.id.email).endsWith("alice@example.com"));
        assertTrue(textOf(settings, R.id.screen_name).endsWith("Alice"));
        assertTrue(textOf(settings, R.id.description).endsWith("Reads about phones"));

        settings.findViewById(R.id.layout_item_avatar).performClick();
        ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.menu_list);
        // Item 0 of the avatar menu is the camera choice, as the captured intent's action then
        // shows.
        menu.performItemClick(null, 0, 0);
        Intent camera = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the camera app is a host: it hands back its photo
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        // The result hands the bitmap back in the data extra, as a capture without an output file
        // does; the 400 by 300 bitmap ends up as a 120 by 120 upload.
        shadowOf(settings).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));

        // Both fields must be present before the name and the bytes are read.
        waitFor(() -> server.user("alice").has("picture") && server.user("alice").has("imageName"));
        assertTrue(server.user("alice").get("imageName").asText().startsWith("alice-"));
        // The stored bytes are decoded with ImageIO so the uploaded size can be checked.
        BufferedImage uploaded = ImageIO.read(new ByteArrayInputStream(server.user("alice").get("picture")
                .getBinaryValue()));
        assertEquals(120, uploaded.getWidth());
        assertEquals(120, uploaded.getHeight());
        ImageView avatar = (ImageView) settings.findViewById(R.id.avatar);
        // the default avatar shows until the uploaded photo replaces it
        waitFor(() -> ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 120);
        assertEquals(120, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getHeight());
        settings.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

        // the own page shows the default avatar, then the uploaded one from the static host
        UserActivity page = Robolectric.buildActivity(UserActivity.class, Utils.createIntent(app,
                R.string.uri_user_component, BaseUserActivity.createBundle("Alice"))).setup().get();
        // The description appears once the profile has loaded; only after that is the avatar
        // waited for.
        waitFor(() -> "Reads about phones".equals(textOf(page, R.id.description)));
        assertFalse(page.isFinishing());
        ImageView shown = (ImageView) page.findViewById(R.id.avatar);
        waitFor(() -> ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() == 120);
    }
}

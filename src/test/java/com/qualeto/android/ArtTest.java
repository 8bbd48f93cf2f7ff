/*
 * Renders every drawable in the app's R class with native graphics. Each one must have at least
 * one non-transparent pixel and be larger than one pixel each way. A listed set of state pairs
 * must also render to different bitmaps. draw turns a resource id into a bitmap, shows scans its
 * alpha, and the test runs both checks.
 */
package com.qualeto.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.qualeto.android.SITE.app_9LWVAff.R;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The app's art as the screens draw it: each image shows, and a control's two states look different. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArtTest {
    /**
     * Fallback side length for drawables that report no size of their own.
     */
    private static final int SIZE = 48;

    /** Draws the drawable at its own size, or where it has none at the size of a button, as a view draws it. */
    private static Bitmap draw(int id) {
        Drawable drawable = RuntimeEnvironment.getApplication().getResources().getDrawable(id);
        // Color and shape drawables often report -1 for no intrinsic size. Anything at 0 or below
        // falls back to SIZE, so a color drawable becomes a 48 by 48 bitmap.
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : SIZE;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : SIZE;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Without bounds, a drawable draws into an empty rectangle and nothing would appear.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static boolean shows(Bitmap bitmap) {
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                // The top byte of an ARGB pixel is its alpha. Any non-zero alpha counts as
                // showing, however faint, and the scan stops at the first such pixel.
                if (bitmap.getPixel(x, y) >>> 24 != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void everyImageShowsAndEachControlsStatesLookDifferent() throws Exception {
        // Every public static field of R.drawable is a drawable id, so newly added images are
        // checked without being listed here.
        for (Field field : R.drawable.class.getFields()) {
            Bitmap bitmap = draw(field.getInt(null));
            // The size check also fails a 1 by 1 image, which could otherwise pass the pixel
            // check.
            assertTrue(field.getName(), shows(bitmap) && bitmap.getWidth() > 1 && bitmap.getHeight() > 1);
        }
        // Each row holds the two drawables one control switches between.
        int[][] states = { { R.drawable.article_like, R.drawable.article_dislike },
                { R.drawable.ic_btn_state_1_bg, R.drawable.ic_btn_state_2_bg },
                { R.drawable.channel_list_item_bg, R.drawable.channel_list_item_bg_selected },
                { R.drawable.ic_main_normal, R.drawable.ic_main_selected },
                { R.drawable.default_channel_icon_normal, R.drawable.default_channel_icon_selected },
                { R.drawable.comment_num_bg_normal, R.drawable.comment_num_bg_selected },
                { R.drawable.triangle_down, R.drawable.triangle_up },
                { R.drawable.ic_sort_by_time, R.drawable.ic_sort_by_hot },
                { R.drawable.ic_discard, R.drawable.ic_tick } };
        for (int[] pair : states) {
            // sameAs compares dimensions, config and pixels, so two states that differ only in
            // size also pass.
            assertFalse(draw(pair[0]).sameAs(draw(pair[1])));
        }
    }
}

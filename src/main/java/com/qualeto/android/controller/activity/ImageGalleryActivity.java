/*
 * Shows a set of image URLs as a swipeable full-screen gallery with a page counter and a bottom
 * menu for closing, saving and sharing. startFrom packs the article, URL list and starting index
 * into an intent, and onCreate reads them back (or from saved state) to build the pager adapter.
 * Page changes refresh the counter and warn when an uncached image cannot be fetched offline.
 * Every touch is also fed to a gesture detector, so a single tap anywhere outside the visible menu
 * toggles the menu and counter. Saving works only from the image cache file, so it waits until the
 * current image has loaded.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.ImageGalleryAdapter;
import com.qualeto.android.controller.task.SaveImageTask;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ShareMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

public class ImageGalleryActivity extends TrackedRoboActivity {
    private static final String EXTRA_INITIAL_INDEX = "initialIndex";
    private static final String EXTRA_ARTICLE_INFO = "articleInfo";
    private static final String EXTRA_IMAGE_URLS = "imgUrls";
    @Inject
    private ImageLoader imageLoader;
    @Inject
    private FileHelper fileHelper;
    @Inject
    private NetworkHelper networkHelper;
    @Inject
    private DisplayMetrics displayMetrics;
    private ViewPager viewPager;
    private TextView indexView;
    private LinearLayout bottomMenu;

    private ImageGalleryAdapter adapter;
    private Animation slideOutToBottom;
    private Animation slideFromBottom;
    private int initialIndex;
    private GestureDetector detector;
    private ArticleInfo articleInfo;
    private ArrayList<String> imgUrls;
    private SaveImageTask saveImageTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_gallery);
        // The three values are read under the same keys that startFrom and onSaveInstanceState
        // write.
        Bundle extras = getExtras(savedInstanceState);
        imgUrls = extras.getStringArrayList(EXTRA_IMAGE_URLS);
        initialIndex = extras.getInt(EXTRA_INITIAL_INDEX);
        articleInfo = extras.getParcelable(EXTRA_ARTICLE_INFO);

        slideOutToBottom = AnimationUtils.loadAnimation(this,
                R.anim.slide_out_to_bottom);
        slideFromBottom = AnimationUtils.loadAnimation(this,
                R.anim.slide_from_bottom);
        indexView = (TextView) findViewById(R.id.index);
        bottomMenu = (LinearLayout) findViewById(R.id.buttom_menu);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        adapter = new ImageGalleryAdapter(this, imageLoader, imgUrls);
        viewPager.setAdapter(adapter);
        viewPager.setPageMargin(8);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int index) {
                updateDisplayIndex(index);
                checkNetworkAvailable(index);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        // A ViewPager already sits on page 0, so asking for page 0 fires no onPageSelected; the
        // counter and network check are then run by hand, while any other index triggers them
        // through the listener.
        if (initialIndex != 0) {
            viewPager.setCurrentItem(initialIndex);
        } else {
            updateDisplayIndex(initialIndex);
            checkNetworkAvailable(initialIndex);
        }
        detector = new GestureDetector(new ViewPagerGestureDetector());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the values under the keys onCreate reads, so a recreated activity rebuilds the
        // same gallery.
        outState.putStringArrayList(EXTRA_IMAGE_URLS, imgUrls);
        outState.putInt(EXTRA_INITIAL_INDEX, initialIndex);
        outState.putParcelable(EXTRA_ARTICLE_INFO, articleInfo);
        super.onSaveInstanceState(outState);
    }

    /**
     * The pager index is zero-based while the label is one-based: index 0 of 5 images gives the
     * format arguments 1 and 5.
     */
    private void updateDisplayIndex(int index) {
        indexView.setText(String.format(
                getResources().getString(R.string.gallery_img_index), index + 1,
                adapter.getCount()));
    }

    /**
     * Warns only when both the image has no cache file and there is no connection; cached images
     * stay viewable offline with no toast.
     */
    private void checkNetworkAvailable(int index) {
        if (!Utils.getImageCacheFile(getApplicationContext(),
                adapter.getItem(index)).exists()) {
            if (!networkHelper.isConnected()) {
                ToastUtil
                        .show(getApplicationContext(),
                                R.string.network_unavailable,
                                Toast.LENGTH_LONG);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees each event before normal dispatch, so taps are noticed even though the
        // pager and its children handle the touch themselves.
        detector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    private class ViewPagerGestureDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // taps on the visible bottom menu are left to the menu itself
            if (bottomMenu.isShown()
                    && e.getRawY() > displayMetrics.heightPixels
                            - bottomMenu.getHeight()) {
                return false;
            }
            // A visible menu slides out and ends INVISIBLE; a hidden one slides in and ends
            // VISIBLE.
            Utils.startAnimation(bottomMenu,
                    bottomMenu.isShown() ? slideOutToBottom : slideFromBottom,
                    bottomMenu.isShown() ? View.INVISIBLE : View.VISIBLE);
            // The counter is toggled together with the menu so both appear and disappear as one.
            indexView
                    .setVisibility(indexView.isShown() ? View.INVISIBLE : View.VISIBLE);
            return true;
        }

    }

    public void close(View v) {
        finish();
    }

    public void download(View v) {
        if (!fileHelper.isExtStorageAvailable()) {
            ToastUtil.show(this, R.string.toast_no_sd_card, Toast.LENGTH_SHORT);
            return;
        }

        // Saves whatever page is showing now, not the page the gallery opened on.
        int index = viewPager.getCurrentItem();
        File cacheFile = Utils.getImageCacheFile(getApplicationContext(),
                adapter.getItem(index));

        // The save copies from the image cache, so an image still loading cannot be saved yet.
        if (!cacheFile.exists()) {
            ToastUtil.show(getApplicationContext(),
                    R.string.toast_wait_image_loaded, Toast.LENGTH_SHORT);
            return;
        }

        // One task object is created lazily and kept in the field for later downloads.
        if (saveImageTask == null) {
            saveImageTask = new SaveImageTask(this);
        }
        saveImageTask.execute(cacheFile, articleInfo.getTitle());
    }

    public void share(View v) {
        new ShareMenu(this, fileHelper).show(articleInfo);
    }

    public static void startFrom(Activity activity, ArticleInfo articleInfo,
            Collection<String> imgUrls, int currentIndex) {
        Intent intent = new Intent(activity, ImageGalleryActivity.class);
        intent.putExtra(EXTRA_ARTICLE_INFO, articleInfo);
        // The collection is copied into an ArrayList because string-list extras need that type.
        intent.putStringArrayListExtra(EXTRA_IMAGE_URLS, new ArrayList<String>(
                imgUrls));
        intent.putExtra(EXTRA_INITIAL_INDEX, currentIndex);
        // Started for a result so that the result set in onActivityResult reaches the caller.
        activity.startActivityForResult(intent,
                R.id.request_code_image_gallery_activity);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes on the result code from any activity started here as this gallery's own result.
        setResult(resultCode);
    }

}

/*
 * Opens the image gallery for an article, starting at the tapped image. It reads the article's
 * image ids from the cached image-data file in the background. It then finds the tapped id's
 * position and launches ImageGalleryActivity with URLs built for the screen width. Read errors and
 * a null id list both show an error toast. It must be started through execute(articleInfo,
 * imageId), and its context must be an Activity because of the cast in onSuccess.
 */
package com.qualeto.android.controller.task;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.ImageGalleryActivity;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;

import java.util.List;

import org.codehaus.jackson.type.TypeReference;

import roboguice.util.RoboAsyncTask;

public class LoadArticleImagesTask extends RoboAsyncTask<List<String>> {
    private static final Logger logger = new Logger(LoadArticleImagesTask.class);
    private ArticleInfo articleInfo;
    private String imageId;

    @Inject
    private FileHelper fileHelper;
    @Inject
    private DisplayMetrics displayMetrics;

    public LoadArticleImagesTask(Context context) {
        super(context);
    }

    @Override
    public List<String> call() throws Exception {
        // Reads only the "imageIds" field of the file written when the article content was cached.
        return fileHelper.read(Utils.filePath(context.getString(R.string.path_article_image_data_filename), articleInfo.getItemId()), new TypeReference<List<String>>() {
        }, "imageIds");
    }

    public void execute(ArticleInfo articleInfo, String imageId) {
        this.articleInfo = articleInfo;
        this.imageId = imageId;
        execute();
    }

    @Override
    protected void onException(Exception e) throws RuntimeException {
        logger.e(e);
        ToastUtil.show(context, R.string.toast_load_error, Toast.LENGTH_SHORT);
    }

    @Override
    protected void onSuccess(List<String> imageIds) throws Exception {
        if (imageIds != null) {
            // If the tapped id is not in the list, the index stays 0 and the gallery opens at the
            // first image.
            int currentIdx = 0;
            for (int i = 0; i < imageIds.size(); i++) {
                // For example, with ids [a, b, c] and c tapped, the loop stops at i = 2 and the
                // gallery opens on the third image.
                if (imageId.equals(imageIds.get(i))) {
                    currentIdx = i;
                    break;
                }
            }
            // Gallery URLs are built from the ids, the item id and the screen width in pixels.
            ImageGalleryActivity.startFrom((Activity) context, articleInfo, Utils.createGalleryImageUrls(imageIds, articleInfo.getItemId(), displayMetrics.widthPixels), currentIdx);
        } else {
            ToastUtil.show(context, R.string.toast_load_error, Toast.LENGTH_SHORT);
        }
    }

}

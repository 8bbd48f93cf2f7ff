package com.qualeto.android.controller;

import com.qualeto.android.controller.adapter.BaseUpdateEntriesAdapter;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.util.Logger;
import com.qualeto.model.domain.mobile.MobileCommentDetail;
import com.qualeto.model.domain.mobile.MobileCommentLikeUpdateEntry;
import com.qualeto.model.domain.mobile.MobileCommentUpdateEntry;
import com.qualeto.model.domain.mobile.MobileUpdateEntry;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class ChangeCommentUpdatesCallback implements BaseCommentHandler.CommentOperationCallback {
    private static final Logger logger = new Logger(ChangeCommentUpdatesCallback.class);

    private FileHelper fileHelper;
    private BaseUpdateEntriesAdapter updateEntriesAdapter;
    private String filename;

    public ChangeCommentUpdatesCallback(FileHelper fileHelper, BaseUpdateEntriesAdapter updateEntriesAdapter,
            String filename) {
        this.fileHelper = fileHelper;
        this.updateEntriesAdapter = updateEntriesAdapter;
        this.filename = filename;
    }

    @Override
    public void onCommentLiked(MobileCommentDetail detail) {
        detail.setLikedByLogin(!detail.isLikedByLogin());
        detail.setLikeCount(detail.getLikeCount() + (detail.isLikedByLogin() ? 1 : -1));
        updateUpdates();
    }

    @Override
    public void onCommentDeleted(String commentId) {
        Iterator<MobileUpdateEntry> iter = updateEntriesAdapter.getUpdatesData().getUpdateEntries().iterator();
        while (iter.hasNext()) {
            MobileCommentDetail detail = getCommentDetail(iter.next());
            if (detail != null && commentId.equals(detail.getComment().getId())) {
                iter.remove();
            }
        }
        updateUpdates();
    }

    private MobileCommentDetail getCommentDetail(MobileUpdateEntry updateEntry) {
        if (updateEntry instanceof MobileCommentUpdateEntry) {
            return ((MobileCommentUpdateEntry) updateEntry).getCommentDetail();
        } else if (updateEntry instanceof MobileCommentLikeUpdateEntry) {
            return ((MobileCommentLikeUpdateEntry) updateEntry).getCommentDetail();
        }
        return null;
    }

    private void updateUpdates() {
        updateEntriesAdapter.notifyDataSetChanged();
        List<MobileUpdateEntry> updateEntries = updateEntriesAdapter.getUpdatesData().getUpdateEntries();
        if (!updateEntries.isEmpty()) {
            try {
                fileHelper.write(updateEntriesAdapter.getUpdatesData().toStoreData(), filename);
            } catch (IOException e) {
                logger.e(e);
            }
        } else {
            fileHelper.delete(filename, true);
        }
    }
}

/*
 * Retries view records that earlier failed to reach the server. It reads the saved list of item
 * ids and hands the list to a RecordArticleViewTask. The file is deleted only when that task
 * succeeds, so ids from a failed send stay on disk for the next flush.
 */
package com.qualeto.android.controller.task;

import android.content.Context;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.type.TypeReference;

public class FlushViewRecordsTask extends QualetoAsyncTask<Void> {
    @Inject
    private FileHelper fileHelper;
    @Inject
    private HttpHelper httpHelper;

    public FlushViewRecordsTask(Context context) {
        super(context);
    }

    @Override
    public Void call() throws Exception {
        final String missedRecordItemsFilename = context.getString(R.string.path_missed_record_items_filename);
        // The read result must be non-null because isEmpty is called on it directly.
        List<String> itemIds = fileHelper.read(missedRecordItemsFilename, new TypeReference<ArrayList<String>>() {
        });
        if (!itemIds.isEmpty()) {
            new RecordArticleViewTask(context, httpHelper) {
                @Override
                protected void onSuccess(Void t) throws Exception {
                    // Runs only after the resend succeeded; the true flag is passed through to
                    // FileHelper.delete.
                    fileHelper.delete(missedRecordItemsFilename, true);
                }
            }.execute(itemIds);

        }
        return null;
    }

    @Override
    public void execute() {
        // The background-work flag is set on every execute call, before the superclass starts the
        // task.
        setBackgroundWork(true);
        super.execute();
    }
}

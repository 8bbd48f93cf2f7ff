/*
 * Empties the app's storage directory in the background, keeping only files whose names are on a
 * keep-list. The keep-list is "app_user_info", "mqtt" and any names from a string-array resource.
 * The class is abstract, so each use supplies its own subclass, typically with callbacks.
 */
package com.qualeto.android.controller.task;

import android.content.Context;

import com.qualeto.android.commons.R;
import com.qualeto.android.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;

import roboguice.util.SafeAsyncTask;

public abstract class ClearCacheTask extends SafeAsyncTask<Void> {
    private Context context;

    public ClearCacheTask(Context context) {
        this.context = context;
    }

    @Override
    public Void call() throws Exception {
        final List<String> undeletableFileNames = new ArrayList<String>();
        undeletableFileNames.add("app_user_info");
        undeletableFileNames.add("mqtt");
        undeletableFileNames.addAll(Arrays.asList(context.getResources().getStringArray(R.array.extra_undeletable_filenames)));
        // Only the file name is compared, so a kept name is spared in whichever subdirectory it
        // sits.
        Collection<File> files = FileUtils.listFiles(Utils.getStorageDirectory(context), new IOFileFilter() {
            @Override
            public boolean accept(File file) {
                return !undeletableFileNames.contains(file.getName());
            }

            @Override
            public boolean accept(File dir, String name) {
                return !undeletableFileNames.contains(name);
            }
        }, DirectoryFileFilter.DIRECTORY);
        for (File file : files) {
            // deleteQuietly ignores failures, so one file that cannot be removed does not stop the
            // rest from being deleted.
            FileUtils.deleteQuietly(file);
        }
        return null;
    }
}

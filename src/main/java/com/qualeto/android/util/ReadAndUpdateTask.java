package com.qualeto.android.util;

import android.content.Context;
import android.os.Handler;

import com.google.inject.Inject;
import com.qualeto.android.controller.task.QualetoAsyncTask;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.codehaus.jackson.type.TypeReference;

/**
 * Load an object from local file and show it immediately while updating it at the same time.
 */
public abstract class ReadAndUpdateTask<T> extends QualetoAsyncTask<T> {

    @Inject
    private FileHelper fileHelper;
    @Inject
    protected HttpHelper httpHelper;

    private TypeReference<T> typeRef;
    private String filename;
    private boolean privateData;

    protected ReadAndUpdateTask(Context context, TypeReference<T> typeRef, Handler handler,
            String filename, boolean privateData) {
        super(context, handler);
        this.typeRef = typeRef;
        this.filename = filename;
        this.privateData = privateData;
    }

    @Override
    public T call() throws Exception {
        T obj = fileHelper.read(filename, typeRef);
        if (isEmpty(obj)) {
            obj = getNew();
            updateUI(obj);
        } else {
            updateUI(obj);
            obj = getNew();
        }
        save(obj);
        return obj;
    }

    /**
     * Runs onData on the handler's thread and blocks until it finishes, so this must never run on
     * that thread or await never returns. An exception from onData is rethrown here.
     */
    private void updateUI(final T obj) throws Exception {
        CountDownLatch countDown = new CountDownLatch(1);
        // One-slot array lets the runnable hand its exception back to the waiting thread.
        final Exception[] exception = new Exception[1];
        handler.post(new Runnable() {
            public void run() {
                try {
                    onData(obj);
                } catch (Exception e) {
                    exception[0] = e;
                } finally {
                    countDown.countDown();
                }
            }
        });
        countDown.await();
        if (null != exception[0]) {
            throw exception[0];
        }
    }

    @SuppressWarnings("rawtypes")
    private void save(T obj) throws IOException {
        // Null or empty results never overwrite the cached file.
        if (!isEmpty(obj)) {
            fileHelper.write(obj, filename, privateData);
        }
    }

    /**
     * Default implementation only support type inherit from {@link Collection} or {@link Map}. <br/>
     * You should override this method when the generic type is not a collection or map.
     * @param obj
     * @return true if object was null or empty
     */
    @SuppressWarnings("unchecked")
    protected boolean isEmpty(T obj) {
        if (null == obj) {
            return true;
        } else if (obj instanceof Collection<?>) {
            return ((Collection<?>) obj).isEmpty();
        } else if (obj instanceof Map<?, ?>) {
            return ((Map<?, ?>) obj).isEmpty();
        } else {
            // Any other type T must override this method, or call() fails at the first non-null
            // value.
            throw new IllegalArgumentException(
                    "Default implementation only support type inherit from Collection or Map. While current type is: "
                            + obj.getClass());
        }
    }

    /**
     * Get a latest data online. This method will not be called on UI thread. <br/>
     * @return a new object of type T.
     * @throws IOException
     */
    protected abstract T getNew() throws IOException;

    /**
     * Update UI with the object of type T. You should not perform any heavy task in this method, because this method
     * will be called on UI thread.
     * @param obj
     */
    protected abstract void onData(T obj);
}

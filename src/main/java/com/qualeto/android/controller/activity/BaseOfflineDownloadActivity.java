/*
 * Shows a list of downloadable channels with per-row progress, a total progress figure and one
 * start/stop button, and drives a separate download service through Messengers. onCreate builds
 * the views and runs AddProcessItemsTask. That task reads the channel list from a file, drops
 * channels stored as disabled in preferences, lets the subclass build rows, then binds to and
 * starts the service with the item list. The service reports back to incomingMessenger's handler,
 * which updates rows found through processItemToIndex. Each row button's working tag records
 * whether the row still accepts updates; once false, later progress messages leave that row alone.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.model.domain.ProcessItem;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.IdModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

/**
 * T is the channel model. Subclasses supply the file's type reference, the mapping from a channel
 * to a ProcessItem, the row building, the service intent and the top bar.
 */
public abstract class BaseOfflineDownloadActivity<T extends IdModel> extends TrackedRoboActivity {
    private static final Logger logger = new Logger(BaseOfflineDownloadActivity.class);

    private TextView button;
    private TextView progress;
    private LinearLayout downloadChannelList;
    private LayoutInflater inflater;
    /**
     * Maps each item to the child position of its row in downloadChannelList, and every lookup
     * goes through getChildAt(index). addItem appends the view but stores the index it is given,
     * so callers must pass the next free position (getCurrentDownloadChannelCount) or lookups hit
     * the wrong row. LinkedHashMap keeps insertion order, so the keySet sent to the service
     * follows row order.
     */
    private Map<ProcessItem, Integer> processItemToIndex;
    /**
     * Null until the service connects and again after it disconnects; sendMsgToService drops
     * messages while it is null.
     */
    private Messenger serviceMessenger;
    private Messenger incomingMessenger;
    private ServiceConnection connection;
    /**
     * The same task instance is executed again by onActivityResult to reload the list.
     */
    private BaseOfflineDownloadActivity<T>.AddProcessItemsTask addProcessItemsTask;
    @Inject
    private FileHelper fileHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_offline_download);
        button = (TextView) findViewById(R.id.button);
        progress = (TextView) findViewById(R.id.progress);
        downloadChannelList = (LinearLayout) findViewById(R.id.channel_list);
        initTopBar();
        inflater = LayoutInflater.from(this);
        processItemToIndex = new LinkedHashMap<ProcessItem, Integer>();
        addProcessItemsTask = new AddProcessItemsTask(this);
        // false means first load, so onSuccess binds to the service rather than only refreshing
        // the button.
        addProcessItemsTask.execute(false);
        updateTotalProgress(0);

        // new Handler() binds to the looper of the calling thread; onCreate runs on the main
        // thread, so handleMessage may touch views directly.
        incomingMessenger = new Messenger(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                int what = msg.what;
                if (what == R.id.offline_download_msg_update_progress) {
                    Bundle bundle = msg.getData();
                    // Without the app's class loader the Bundle cannot unmarshal the ProcessItem
                    // parcelables.
                    bundle.setClassLoader(getClassLoader());
                    // "totle" is the key the service uses for overall progress and must match
                    // exactly.
                    updateTotalProgress(bundle.getFloat("totle"));
                    ProcessItem processItem = bundle.getParcelable("processItem");
                    if (processItem != null) {
                        float progressValue = bundle.getFloat("progress");
                        Integer index = processItemToIndex.get(processItem);
                        if (index == null) {
                            logger.w("processItemToIndex doesn't contain key: " + processItem);
                        } else {
                            View view = downloadChannelList.getChildAt(index);
                            TextView itemButton = (TextView) view.findViewById(R.id.button);
                            // Rows already canceled, finished or unfinished ignore late progress
                            // so their status text is not overwritten.
                            if (Boolean.FALSE.equals(itemButton.getTag(R.id.process_item_working_tag))) {
                                return;
                            }
                            TextView itemProgress = (TextView) view.findViewById(R.id.progress);
                            itemProgress.setText(Utils.getPercentage(progressValue) + "%");
                            // On completion the percentage is cleared, a tick is shown and the row
                            // stops being working, so any further progress message for it returns
                            // early above.
                            if (Utils.isComplete(progressValue)) {
                                itemProgress.setText(null);
                                itemButton.setBackgroundResource(R.drawable.ic_tick);
                                itemButton.setTag(R.id.process_item_working_tag, false);
                            }
                        }
                    }
                } else if (what == R.id.offline_download_msg_unfinished) {
                    Bundle bundle = msg.getData();
                    bundle.setClassLoader(getClassLoader());
                    ProcessItem processItem = bundle.getParcelable("processItem");
                    // Unlike the progress branch, the total here is only updated when the row is
                    // still working.
                    Integer index = processItemToIndex.get(processItem);
                    if (index == null) {
                        logger.w("processItemToIndex doesn't contain key: " + processItem);
                    } else {
                        View view = downloadChannelList.getChildAt(index);
                        TextView itemButton = (TextView) view.findViewById(R.id.button);
                        if (Boolean.FALSE.equals(itemButton.getTag(R.id.process_item_working_tag))) {
                            return;
                        }
                        updateTotalProgress(bundle.getFloat("totle"));
                        itemButton.setTag(R.id.process_item_working_tag, false);
                        itemButton.setBackgroundResource(0);
                        itemButton.setText(R.string.unfinished);
                    }
                } else if (what == R.id.offline_download_msg_sync) {
                    Bundle bundle = msg.getData();
                    bundle.setClassLoader(getClassLoader());
                    List<ProcessItem> processItems = bundle.getParcelableArrayList("processItems");
                    List<ProcessItem> canceledProcessItems = bundle.getParcelableArrayList("canceledProcessItems");
                    List<ProcessItem> unfinishedProcessItems = bundle.getParcelableArrayList("unfinishedProcessItems");
                    // Items in no list the service reports are treated as finished; e.g. rows {A,
                    // B, C} with pending [A], canceled [B] and unfinished [] leave [C], which gets
                    // a tick.
                    List<ProcessItem> finishedItems = new ArrayList<ProcessItem>(processItemToIndex.keySet());
                    finishedItems.removeAll(processItems);
                    finishedItems.removeAll(canceledProcessItems);
                    finishedItems.removeAll(unfinishedProcessItems);
                    updateItemBtnStates(finishedItems, R.drawable.ic_tick, 0);
                    updateItemBtnStates(canceledProcessItems, 0, R.string.canceled);
                    updateItemBtnStates(unfinishedProcessItems, 0, R.string.unfinished);
                    updateTotalProgress(bundle.getFloat("totle"));
                } else if (what == R.id.offline_download_msg_start_timing_download) {
                    // A false tag means the button shows the start label; a scheduled start
                    // switches it to stop and resets every row to working. A null tag leaves
                    // everything unchanged.
                    Boolean enable = (Boolean) button.getTag();
                    if (enable != null && !enable) {
                        setStartButton(true);
                        updateProcessItemStates(false);
                    }
                } else {
                    super.handleMessage(msg);
                }
            }
        });
    }

    /**
     * Marks each row as not working and sets its background (0 clears it). Text is only set when
     * textResId is non-zero. Items without a row are logged and skipped.
     */
    private void updateItemBtnStates(List<ProcessItem> processItems, int btnBgResId, int textResId) {
        for (ProcessItem processItem : processItems) {
            Integer index = processItemToIndex.get(processItem);
            if (index == null) {
                logger.w(processItem + " has been removed from user subscriptions.");
                continue;
            }
            View view = downloadChannelList.getChildAt(index);
            TextView itemButton = (TextView) view.findViewById(R.id.button);
            itemButton.setTag(R.id.process_item_working_tag, false);
            itemButton.setBackgroundResource(btnBgResId);
            if (textResId != 0) {
                itemButton.setText(textResId);
            }
        }
    }

    protected abstract void initTopBar();

    private class AddProcessItemsTask extends ProgressAsyncTask<List<T>> {
        private boolean restartService;
        private Map<ProcessItem, Boolean> processItemToDownloadState;

        protected AddProcessItemsTask(Context context) {
            super(context);
        }

        @Override
        public List<T> call() throws Exception {
            // Preference keys are ProcessItems, so create(channel) must return an item equal to
            // the stored key for the lookup to match. A missing preference gives an empty map,
            // which keeps every channel.
            List<T> downloadChannels = getDownloadChannels();
            processItemToDownloadState = prefHelper.get(new TypeReference<Map<ProcessItem, Boolean>>() {
            }, "offline_download_channel_state", new HashMap<ProcessItem, Boolean>());
            Iterator<T> iter = downloadChannels.iterator();
            while (iter.hasNext()) {
                // Only an explicit false removes a channel; a true or absent entry keeps it.
                if (Boolean.FALSE.equals(processItemToDownloadState.get(create(iter.next())))) {
                    iter.remove();
                }
            }
            return downloadChannels;
        }

        @Override
        protected void onSuccess(List<T> downloadChannels) throws Exception {
            // initDownloadList is expected to add rows through addItem, the only method that fills
            // processItemToIndex.
            initDownloadList(processItemToDownloadState, downloadChannels);
            // With no rows nothing else would reset the total, so it is shown as 0%.
            if (processItemToIndex.keySet().isEmpty()) {
                updateTotalProgress(0);
            }
            // Binding happens only on the first load and not for an activity already finishing. A
            // reload keeps the existing connection and just refreshes the button.
            if (!restartService && !isFinishing()) {
                connection = new ServiceConnection() {
                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        serviceMessenger = null;
                    }

                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        serviceMessenger = new Messenger(service);
                        // Registering makes the service reply through incomingMessenger, since
                        // sendMsgToService sets replyTo. The button shows the stop label only if
                        // there are rows.
                        sendMsgToService(Message.obtain(null, R.id.offline_download_msg_register_client));
                        setStartButton(!processItemToIndex.keySet().isEmpty());
                    }
                };
                bindService(createDownloadServiceIntent(), connection, Context.BIND_AUTO_CREATE);
            } else {
                setStartButton(!processItemToIndex.keySet().isEmpty());
            }
            // The service is started on every load, even with an empty list, so it always receives
            // the current items.
            Intent intent = createDownloadServiceIntent();
            intent.putParcelableArrayListExtra("processItems", new ArrayList<ProcessItem>(processItemToIndex.keySet()));
            if (restartService) {
                // The restart flag is sent only on reloads that follow onActivityResult.
                intent.putExtra("restartService", true);
            }
            startService(intent);
        }

        @Override
        protected void processOwnException(Exception e) throws RuntimeException {
            // Any load failure is reported with a short toast only; no rows are built.
            ToastUtil.show(context, R.string.toast_load_error, Toast.LENGTH_SHORT);
        }

        /**
         * The flag is stored before execute so that onSuccess can read it.
         */
        public void execute(boolean restartService) {
            this.restartService = restartService;
            execute();
        }
    }

    protected abstract TypeReference<List<T>> getChannelsTypeRef();

    protected abstract ProcessItem create(T channel);

    protected abstract void initDownloadList(Map<ProcessItem, Boolean> processItemToDownloadState,
                                             List<T> downloadChannels);

    protected abstract Intent createDownloadServiceIntent();

    protected int getCurrentDownloadChannelCount() {
        return downloadChannelList.getChildCount();
    }

    /**
     * Reads the file named by the first entry of extra_undeletable_filenames and parses it with
     * the subclass's type reference.
     */
    protected List<T> getDownloadChannels() throws Exception {
        return fileHelper.<List<T>>read(getResources()
                .getStringArray(R.array.extra_undeletable_filenames)[0], getChannelsTypeRef());
    }

    /**
     * The button's tags carry the item, for onCancel, and a working flag that starts as true.
     * backgroundResId lets the caller style each row by position.
     */
    protected void addItem(int index, ProcessItem processItem, int backgroundResId) {
        View view = inflater.inflate(R.layout.progress_view_item, downloadChannelList, false);
        view.setBackgroundResource(backgroundResId);
        int padding = getResources().getDimensionPixelOffset(R.dimen.more_bg_item_padding);
        // Only horizontal padding is applied; vertical padding is zeroed.
        view.setPadding(padding, 0, padding, 0);
        ((TextView) view.findViewById(R.id.title)).setText(processItem.getName());
        View itemButton = view.findViewById(R.id.button);
        itemButton.setTag(R.id.process_item_tag, processItem);
        itemButton.setTag(R.id.process_item_working_tag, true);
        downloadChannelList.addView(view);
        processItemToIndex.put(processItem, index);

        // In night mode the discard icon and text colors are swapped for night resources.
        if (!imageLoader.isDayMode()) {
            Utils.updateViewBackgroundResource(view.findViewById(R.id.button), R.drawable.ic_discard_night);
            ((TextView) view.findViewById(R.id.title)).setTextColor(getResources().getColor(R.color.color_4));
            ((TextView) view.findViewById(R.id.button)).setTextColor(getResources().getColor(R.color.color_4));
        }
    }

    /**
     * Reaching completion flips the main button back to its start label.
     */
    private void updateTotalProgress(float value) {
        progress.setText(Utils.getPercentage(value) + "%");
        if (Utils.isComplete(value)) {
            setStartButton(false);
        }
    }

    private void sendMsgToService(Message msg) {
        if (serviceMessenger != null) {
            try {
                // replyTo is set on every message so the service always has a way to answer this
                // activity.
                msg.replyTo = incomingMessenger;
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                // Send failures are logged only; the caller is not told.
                logger.e(e);
            }
        }
    }

    @Override
    public void updateSkins(SkinMode skinMode) {
        Resources res = getResources();
        findViewById(R.id.container).setBackgroundResource(R.color.color_6);

        Utils.updateViewBackgroundResource(findViewById(R.id.layout_download_progress), R.drawable.round_corner_item_single_bg_night);
        ((TextView) findViewById(R.id.title)).setTextColor(res.getColor(R.color.color_4));
        button.setTextColor(res.getColor(R.color.color_4));
        Utils.updateViewBackgroundResource(button, R.drawable.ic_btn_state_2_bg_night);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Rows and the index map are cleared before the reload so new rows are numbered from zero
        // again; true marks this run as a service restart.
        if (resultCode == Activity.RESULT_OK) {
            sendMsgToService(Message.obtain(null, R.id.offline_download_msg_stop_downloading));
            downloadChannelList.removeAllViews();
            processItemToIndex.clear();
            addProcessItemsTask.execute(true);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering goes first, because after unbindService the messenger can no longer reach
        // the service.
        sendMsgToService(Message.obtain(null, R.id.offline_download_msg_unregister_client));
        if (connection != null) {
            unbindService(connection);
        }
        super.onDestroy();
    }

    public void onCancel(View view) {
        // Acts only while bound and while the row is still working, so a second tap or a finished
        // row is ignored.
        if (serviceMessenger != null && !Boolean.FALSE.equals(view.getTag(R.id.process_item_working_tag))) {
            ProcessItem processItem = (ProcessItem) view.getTag(R.id.process_item_tag);
            view.setTag(R.id.process_item_working_tag, false);
            // The row is cleared locally before the service is told, so the UI shows the canceled
            // state at once.
            View parent = downloadChannelList.getChildAt(processItemToIndex.get(processItem));
            ((TextView) parent.findViewById(R.id.progress)).setText(null);
            view.setBackgroundDrawable(null);
            ((TextView) view).setText(R.string.canceled);
            Message msg = Message.obtain(null, R.id.offline_download_msg_cancel_subscription);
            Bundle bundle = new Bundle();
            bundle.putParcelable("processItem", processItem);
            msg.setData(bundle);
            sendMsgToService(msg);
        }
    }

    public void startOrStopDownload(View view) {
        // The tag is true while downloading (stop label), false when idle, and null before
        // setStartButton has ever run, in which case taps do nothing.
        Boolean preStarted = (Boolean) view.getTag();
        if (preStarted != null) {
            if (preStarted) {
                sendMsgToService(Message.obtain(null, R.id.offline_download_msg_stop_downloading));
                setStartButton(false);
            } else {
                // Starting with no rows does nothing, and the button keeps its start label.
                if (processItemToIndex.keySet().isEmpty()) {
                    return;
                }
                Message msg = Message.obtain(null, R.id.offline_download_msg_start_to_download);
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("processItems", new ArrayList<ProcessItem>(processItemToIndex.keySet()));
                msg.setData(bundle);
                sendMsgToService(msg);
                setStartButton(true);
            }
            // Only a fresh start resets the total display to 0%.
            if (!preStarted) {
                updateTotalProgress(0);
            }
            // Stopping (preStarted true) marks still-working rows as canceled. Starting resets
            // every row to the discard icon and makes it working again.
            updateProcessItemStates(preStarted);
        }
    }

    /**
     * The tag mirrors the label: true means the button currently offers to stop.
     */
    private void setStartButton(boolean enable) {
        button.setText(enable ? R.string.stop_downlaoding : R.string.start_to_downlaod);
        button.setTag(enable);
    }

    private void updateProcessItemStates(boolean preStarted) {
        for (Map.Entry<ProcessItem, Integer> e : processItemToIndex.entrySet()) {
            View view = downloadChannelList.getChildAt(e.getValue());
            TextView itemProgress = (TextView) view.findViewById(R.id.progress);
            TextView itemButton = (TextView) view.findViewById(R.id.button);
            if (preStarted) {
                if (Boolean.TRUE.equals(itemButton.getTag(R.id.process_item_working_tag))) {
                    itemProgress.setText(null);
                    itemButton.setBackgroundResource(0);
                    itemButton.setText(R.string.canceled);
                }
            } else {
                itemProgress.setText(null);
                itemButton.setText(null);
                itemButton.setBackgroundResource(R.drawable.ic_discard);
            }
            // After the loop, every row's working flag is the inverse of preStarted, whatever
            // state the row was in before.
            itemButton.setTag(R.id.process_item_working_tag, !preStarted);
        }
    }
}

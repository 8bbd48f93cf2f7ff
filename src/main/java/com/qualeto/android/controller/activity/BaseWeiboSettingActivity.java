/*
 * Shows and edits one provider's sync settings, chosen by the "app" extra (SINA or QQ). onCreate
 * starts LoadWeiboSettingTask, which fills the three checkboxes, likeFormat, syncLike and the
 * style label from the server. Every checkbox change or style choice calls
 * SetWeiboSettingTask.execute, which posts all five values at once. Saves are ignored until
 * loadSettingFinished is set in the load task's onFinally. After a successful save, user detail
 * info is reloaded and any MobilePrompt values the user lacks are added one request at a time.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.task.AddPromptTask;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.controller.task.ProgressWithLoginAccessTask;
import com.qualeto.android.controller.task.QualetoAsyncTask;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.domain.UserDetailInfo;
import com.qualeto.android.model.domain.WeiboSyncStyle;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.RadioSelectionDialog;
import com.qualeto.android.view.SettingCheckBox;
import com.qualeto.model.domain.mobile.MobilePrompt;
import com.qualeto.model.service.JacksonMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

public class BaseWeiboSettingActivity extends TrackedRoboActivity {
    /**
     * The same key serves the launching extra and the saved state; onCreate looks the value up in
     * weiboNames, which only knows "SINA" and "QQ".
     */
    private static final String EXTRA_APP = "app";
    private String app;
    protected SettingCheckBox comment;

    protected TextView displayStyle;
    @Inject
    private HttpHelper httpHelper;

    @Inject
    private JacksonMapper jacksonMapper;
    protected SettingCheckBox likeArticle;
    protected SettingCheckBox likeComment;
    private String likeFormat;
    /**
     * Stays false until the load task's onFinally runs; until then every
     * SetWeiboSettingTask.execute call does nothing.
     */
    private boolean loadSettingFinished;
    @Inject
    private LoadUserDetailInfoTask loadUserDetailInfoTask;
    /**
     * A single instance is reused for every save; its execute override cancels a pending run
     * before starting again.
     */
    private SetWeiboSettingTask setWeiboSettingTask;
    private boolean syncLike;
    protected LinearLayout syncLikeItemDownLayout;
    /**
     * Labels are indexed by WeiboSyncStyle ordinal in the load, the picker and its callback. Their
     * order must therefore match the enum's declaration order.
     */
    private String[] weiboDisplayStyle;
    protected String weiboName;
    /**
     * Maps the provider code to its display name; any code other than "SINA" or "QQ" leaves
     * weiboName null.
     */
    private Map<String, String> weiboNames;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The provider code goes back into onSaveInstanceState, so it is still here after
        // recreation.
        app = getExtras(savedInstanceState).getString(EXTRA_APP);
        setContentView(R.layout.activity_weibo_setting);
        weiboDisplayStyle = getResources().getStringArray(R.array.weibo_display_style);
        setWeiboSettingTask = new SetWeiboSettingTask(this);
        weiboNames = new HashMap<String, String>() {
            private static final long serialVersionUID = -3283716613935327626L;

            {
                put("SINA", getString(R.string.sina_weibo));
                put("QQ", getString(R.string.qq_weibo));
            }
        };
        weiboName = weiboNames.get(app);
        initViews();
        // Starts loading the saved settings; saves stay disabled until it finishes.
        new LoadWeiboSettingTask(this).execute();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(EXTRA_APP, app);
        super.onSaveInstanceState(outState);
    }

    protected void initViews() {
        likeArticle = (SettingCheckBox) findViewById(R.id.like_article);
        comment = (SettingCheckBox) findViewById(R.id.comment);
        likeComment = (SettingCheckBox) findViewById(R.id.like_comment);
        displayStyle = (TextView) findViewById(R.id.display_style);
        syncLikeItemDownLayout = (LinearLayout) findViewById(R.id.sync_like_item_down_layout);
        // Turning like-sync on shows the sub-options, resets the format to TITLE_CONTENT_THUMBNAIL
        // with label 0 and opens the style picker. Turning it off hides them. Both paths request a
        // save.
        likeArticle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    syncLikeItemDownLayout.setVisibility(View.VISIBLE);
                    // With the sub-options layout below, likeArticle takes the "above" shape;
                    // alone it takes the "single" shape.
                    Utils.updateViewBackgroundResource(likeArticle,
                            R.drawable.round_corner_item_above_bg, R.drawable.round_corner_item_above_bg_night, imageLoader.skinMode());
                    syncLike = true;
                    likeFormat = WeiboSyncStyle.TITLE_CONTENT_THUMBNAIL.getFormat();
                    displayStyle.setText(weiboDisplayStyle[0]);
                    showDisplayStyleSelectionDialog(likeArticle);
                } else {
                    syncLikeItemDownLayout.setVisibility(View.GONE);
                    Utils.updateViewBackgroundResource(likeArticle,
                            R.drawable.round_corner_item_single_bg, R.drawable.round_corner_item_single_bg_night, imageLoader.skinMode());
                    syncLike = false;
                }
                setWeiboSettingTask.execute();
            }
        });
        // comment and likeComment only request a save; call() reads their checked state when it
        // runs.
        CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setWeiboSettingTask.execute();
            }
        };
        comment.setOnCheckedChangeListener(onCheckedChangeListener);
        likeComment.setOnCheckedChangeListener(onCheckedChangeListener);
    }

    public void showDisplayStyleSelectionDialog(View view) {
        // likeFormat is null until the load succeeds or like-sync is switched on, so the picker
        // cannot preselect a style yet.
        if (likeFormat == null) {
            ToastUtil.show(this, R.string.toast_please_wait_util_settings_loaded, Toast.LENGTH_SHORT);
        } else {
            new RadioSelectionDialog<WeiboSyncStyle>(this, getString(R.string.weibo_display_style),
                    Arrays.asList(weiboDisplayStyle), WeiboSyncStyle.toStyle(likeFormat),
                    new RadioSelectionDialog.EnumConverter<WeiboSyncStyle>(WeiboSyncStyle.class), imageLoader.skinMode()) {
                @Override
                protected void onSelected(WeiboSyncStyle t) {
                    // Choosing a style implies like-sync is on, and the choice is saved at once.
                    syncLike = true;
                    likeFormat = t.getFormat();
                    displayStyle.setText(weiboDisplayStyle[t.ordinal()]);
                    setWeiboSettingTask.execute();
                }
            }.show();
        }
    }

    @Override
    public void updateSkins(SkinMode skinMode) {
        // These are the night resources. likeArticle's shape follows its checked state, as in the
        // checkbox listener.
        findViewById(R.id.container).setBackgroundResource(R.color.color_6);
        Utils.updateViewBackgroundResource(likeArticle, likeArticle.isChecked()
                ? R.drawable.round_corner_item_above_bg_night : R.drawable.round_corner_item_single_bg_night);
        likeArticle.updateSkins(skinMode);
        ((TextView) findViewById(R.id.weibo_display_style_title)).setTextColor(getResources().getColor(R.color.color_4));
        Utils.updateViewBackgroundResource(syncLikeItemDownLayout, R.drawable.round_corner_item_below_bg_night);
        Utils.updateViewBackgroundResource(comment, R.drawable.round_corner_item_single_bg_night);
        displayStyle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.triangle_right_night, 0);
        comment.updateSkins(skinMode);
        Utils.updateViewBackgroundResource(likeComment, R.drawable.round_corner_item_single_bg_night);
        likeComment.updateSkins(skinMode);

    }

    /**
     * Fetches the "settings" node from GET tool/apps for the current provider and copies it into
     * the fields and views.
     */
    public class LoadWeiboSettingTask extends ProgressWithLoginAccessTask<JsonNode> {
        public LoadWeiboSettingTask(Context context) {
            super(context);
        }

        @Override
        public JsonNode call() throws Exception {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("app", app);
            return BaseWeiboSettingActivity.this.httpHelper.get("tool/apps", params).get("settings");
        }

        @Override
        protected void onSuccess(JsonNode node) throws Exception {
            // syncLike is set in the field and in the checkbox. The sub-options layout is shown or
            // hidden to match, so the screen mirrors the server state.
            likeFormat = node.get("likeFormat").asText();
            syncLike = node.get("syncLike").asBoolean();
            likeArticle.setChecked(node.get("syncLike").asBoolean());
            syncLikeItemDownLayout.setVisibility(syncLike ? View.VISIBLE : View.GONE);
            comment.setChecked(node.get("syncComment").asBoolean());
            likeComment.setChecked(node.get("syncCommentLike").asBoolean());
            // The label is found by parsing likeFormat into a WeiboSyncStyle and indexing
            // weiboDisplayStyle by its ordinal.
            displayStyle.setText(weiboDisplayStyle[WeiboSyncStyle.toStyle(likeFormat).ordinal()]);
        }

        @Override
        protected void processOwnException(Exception e) throws RuntimeException {
            ToastUtil.show(context, R.string.toast_load_error, Toast.LENGTH_SHORT);
        }

        @Override
        protected void onFinally() throws RuntimeException {
            // The flag is set here rather than in onSuccess, so saves become possible even if
            // loading failed with a toast.
            loadSettingFinished = true;
            super.onFinally();
        }
    }

    private class SetWeiboSettingTask extends QualetoAsyncTask<Boolean> {
        private SetWeiboSettingTask(Context context) {
            super(context);
        }

        @Override
        public Boolean call() throws Exception {
            // All five values are posted together, so each save sends the whole setting set for
            // this provider; the reply's "success" field is the result.
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("app", app);
            params.put("likeFormat", likeFormat);
            params.put("syncLike", syncLike);
            params.put("syncComment", comment.isChecked());
            params.put("syncCommentLike", likeComment.isChecked());
            return BaseWeiboSettingActivity.this.jacksonMapper.fromJson(
                    BaseWeiboSettingActivity.this.httpHelper.post("tool/apps", params), Boolean.class, "success");
        }

        @Override
        protected void onSuccess(Boolean success) throws Exception {
            // After a saved change, user detail info is reloaded and every prompt the user does
            // not have yet is added.
            if (success) {
                loadUserDetailInfoTask.execute(context, false, new LoadUserDetailInfoTask.LoadCallback() {
                    @Override
                    protected void onSuccess(Context context, final UserDetailInfo userDetailInfo) {
                        // The missing prompts are all MobilePrompt values minus the user's.
                        // Example: values A, B, C with the user holding B leaves [A, C].
                        final List<MobilePrompt> prompts = new ArrayList<MobilePrompt>(Arrays.asList(MobilePrompt.values()));
                        prompts.removeAll(userDetailInfo.getPrompts());
                        if (!prompts.isEmpty()) {
                            new AddPromptTask(context) {
                                @Override
                                protected void onSuccess(Void t) throws Exception {
                                    // Each success drops the prompt just added and runs this task
                                    // again with the next one. For [A, C], A is added, then C,
                                    // then the empty list reaches super.onSuccess.
                                    prompts.remove(0);
                                    if (!prompts.isEmpty()) {
                                        this.execute(prompts.get(0));
                                    } else {
                                        super.onSuccess(t);
                                    }
                                }
                            }.execute(prompts.get(0));
                        }
                    }
                }, false);
            } else {
                // A false reply gets the same save-error toast as an exception.
                ToastUtil.show(context, R.string.toast_save_error, Toast.LENGTH_SHORT);
            }
        }

        @Override
        protected void processOwnException(Exception e) throws RuntimeException {
            ToastUtil.show(context, R.string.toast_save_error, Toast.LENGTH_SHORT);
        }

        // Only saves once the settings are loaded; a pending save is cancelled first.
        @Override
        public void execute() {
            // Before the load ends the call is dropped. Otherwise a running save is cancelled; an
            // UnsupportedOperationException from cancel is ignored, then a new run starts.
            if (loadSettingFinished) {
                try {
                    this.cancel(true);
                } catch (UnsupportedOperationException e) {
                }
                super.execute();
            }
        }
    }
}

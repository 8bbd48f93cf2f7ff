/*
 * Shows a single text box for feedback and, when a subclass calls send, passes its text to
 * SendFeedbackTask. Subclasses supply the top bar and the send button state through
 * updateBtnState, which tracks whether the box is empty and starts disabled. updateSkins applies
 * the night-style background and colours.
 */
package com.qualeto.android.controller.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.task.SendFeedbackTask;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.util.Utils;

public abstract class BaseFeedbackActivity
    extends TrackedRoboActivity
{
    private EditText editBox;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        editBox = (EditText) findViewById(R.id.edit_box);
        editBox.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // The button is enabled only while the box holds at least one character.
                updateBtnState(editBox.getText().length() > 0);
            }
        });
        // The box starts empty, so the button starts disabled before any text event fires.
        updateBtnState(false);
        initTopBar();
    }

    @Override
    public void updateSkins(SkinMode skinMode)
    {
        Resources res = getResources();
        Utils.updateViewBackgroundResource(editBox, R.drawable.round_corner_item_single_bg_normal_night);
        findViewById(R.id.container).setBackgroundResource(R.color.color_6);
        editBox.setTextColor(res.getColor(R.color.color_12));
        editBox.setHintTextColor(res.getColor(R.color.color_9));
    }

    protected void send()
    {
        // Sends the raw text with no length check here. The enabled state from updateBtnState is
        // what keeps empty text from being sent.
        new SendFeedbackTask(this).execute(editBox.getText().toString());
    }

    protected abstract void initTopBar();
    protected abstract void updateBtnState(boolean enable);
}

/*
 * Base screen for a text-entry form. Subclasses call initEditLayout after their content view is
 * set, so the edit box and its clear control exist before updateSkins or onActivityResult touch
 * them. updateSkins recolours both views for the current skin. A successful return from the
 * user-list request inserts an @mention at the cursor.
 */
package com.qualeto.android.controller.activity;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.util.Utils;

public abstract class EditActivity extends TrackedRoboActivity {
	protected EditText editBox;

	protected TextView delete;

	protected void initEditLayout() {
		editBox = (EditText) findViewById(R.id.edit_box);
		// The view with id word_limit acts as a clear control: tapping it empties the whole edit
		// box.
		delete = (TextView) findViewById(R.id.word_limit);
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editBox.setText("");
			}
		});
	}

	@Override
	public void updateSkins(SkinMode skinMode) {
		Utils.updateViewBackgroundResource(editBox, R.drawable.round_corner_item_single_bg_normal,
				R.drawable.round_corner_item_single_bg_normal_night, skinMode);
		Utils.updateTextColor(editBox, R.color.color_7, R.color.color_12, skinMode);
		// The hint colour is color_8 in DAY mode and color_9 in every other mode.
		editBox.setHintTextColor(getResources().getColor(skinMode == SkinMode.DAY ? R.color.color_8 : R.color.color_9));
		Utils.updateTextColor(delete, R.color.color_8, R.color.color_9, skinMode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == R.id.request_code_at_user_list_activity) {
			// Inserts at the selection start rather than appending, so a friend named Ann picked
			// mid-text gives "@Ann " at the cursor.
			editBox.getText().insert(editBox.getSelectionStart(), "@" + data.getStringExtra("friendName") + " ");
		}
	}
}

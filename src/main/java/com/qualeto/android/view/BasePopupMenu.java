/*
 * Base for themed popup menus built as dialogs. The theme is fixed from SkinMode at construction.
 * onCreate hands setup to the subclass. The shared click listener forwards the item to
 * onMenuItemClicked, then dismisses the dialog after a fixed delay.
 */
package com.qualeto.android.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.PopupMenuAdapter;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.util.Constants;

public abstract class BasePopupMenu<T> extends Dialog {
	protected SkinMode skinMode;

	public BasePopupMenu(Context context, SkinMode skinMode, int nightStyleRes, int dayStyleRes) {
		// The style is chosen once. A later skin change does not restyle an open menu.
		super(context, skinMode == SkinMode.NIGHT ? nightStyleRes : dayStyleRes);
		this.skinMode = skinMode;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCanceledOnTouchOutside(true);
		// Runs after the base onCreate and after outside taps are set to cancel.
		initPopupMenu();
	}

	protected abstract void initPopupMenu();

	protected abstract PopupMenuAdapter<T> createAdapter(Context context);

	protected abstract void onMenuItemClicked(View view, int position);

	protected AdapterView.OnItemClickListener getItemClickListener() {
		return new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onMenuItemClicked(view, position);
				// The Handler is tied to the calling thread's looper. Dismissal waits
				// POPUP_WINDOW_DELAY_DISMISS_IN_MS after the click is handled.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						dismiss();
					}
				}, Constants.POPUP_WINDOW_DELAY_DISMISS_IN_MS);
			}
		};
	}

	@SuppressWarnings("unchecked")
	protected T getTagContent(View view) {
		// Reads the tag from the item's menu_item_name child. The cast is unchecked, so a tag of
		// another type fails where the caller uses it.
		return (T) view.findViewById(R.id.menu_item_name).getTag();
	}
}

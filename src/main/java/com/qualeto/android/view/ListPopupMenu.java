/*
 * A BasePopupMenu that shows its items as a list in a dialog pinned to the bottom of the window
 * and stretched to the full display width. Items come from createAdapter and clicks go to
 * getItemClickListener. Night mode additionally gives the adapter the skin and applies night
 * divider and background colours.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.PopupMenuAdapter;
import com.qualeto.android.model.domain.SkinMode;

public abstract class ListPopupMenu<T> extends BasePopupMenu<T> {
	
	public ListPopupMenu(Context context, SkinMode skinMode) {
		// The night style is passed before the day style; the base chooses between them from
		// skinMode.
		super(context, skinMode, R.style.PopupMenuNightMode,R.style.PopupMenu);
	}

	@Override
	protected void initPopupMenu() {
		
		setContentView(R.layout.dialog_menu_list);
		Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.BOTTOM;
        window.setAttributes(layoutParams);   
        
		ListView listview = (ListView) findViewById(R.id.menu_list);
		PopupMenuAdapter<T> adapter = createAdapter(getContext());
		// Only night mode touches the adapter's skin and the list's divider and background; day
		// mode keeps the layout's defaults.
		if(skinMode==SkinMode.NIGHT){
			adapter.setSkinMode(skinMode);
			Resources res = getContext().getResources();
			listview.setDivider(new ColorDrawable(res.getColor(R.color.dialog_line_night)));
			listview.setDividerHeight(1);
			listview.setBackgroundColor(res.getColor(R.color.color_15));
		}
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(getItemClickListener());
		// Sets the list's width to the full screen width in pixels by changing its existing layout
		// params in place.
		listview.getLayoutParams().width = getContext().getResources().getDisplayMetrics().widthPixels;
	}
}

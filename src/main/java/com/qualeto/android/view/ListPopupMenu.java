package com.qualeto.android.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.PopupMenuAdapter;
import com.qualeto.android.model.domain.SkinMode;

public abstract class ListPopupMenu<T> extends BasePopupMenu<T> {
	
	public ListPopupMenu(Context context, SkinMode skinMode) {
		super(context, skinMode, R.style.PopupMenuNightMode,R.style.PopupMenu);
	}

	@Override
	protected void initPopupMenu() {
		
		setContentView(R.layout.dialog_menu_list);
		Window localWindow = getWindow();
        WindowManager.LayoutParams localLayoutParams = localWindow.getAttributes();
        localLayoutParams.gravity = 80;
        localWindow.setAttributes(localLayoutParams);   
        
		ListView listview = (ListView) findViewById(R.id.menu_list);
		PopupMenuAdapter<T> adapter = createAdapter(getContext());
		if(skinMode==SkinMode.NIGHT){
			adapter.setSkinMode(skinMode);
			Resources res = getContext().getResources();
			listview.setDivider(new ColorDrawable(res.getColor(R.color.dialog_line_night)));
			listview.setDividerHeight(1);
			listview.setBackgroundColor(res.getColor(R.color.color_15));
		}
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(getItemClickListener());
		listview.getLayoutParams().width = (int) ((getContext().getResources().getDisplayMetrics()).widthPixels);
	}
}

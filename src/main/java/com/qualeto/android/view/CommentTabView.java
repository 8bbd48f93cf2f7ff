/*
 * A tab in a TabView that shows a comment category title, a count badge and a blue underline,
 * inflated from comment_tab_view. Selecting it applies one fixed highlight. Deselecting it picks
 * day or night colours from the ImageLoader's isDayMode flag and hides the underline.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.ImageLoader;

public class CommentTabView extends TabView {

	private TextView commentTitle;
	private TextView commentCount;
	private ImageView blueLine;
	private ImageLoader imageLoader;
	
	public CommentTabView(Context context, int index, int maxTabWidth, CharSequence title, ImageLoader imageLoader) {
		super(context, index, maxTabWidth);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT);
		// Inflated with no parent, so the layout's own root params are ignored and llp supplies
		// wrap-content width and full height.
		View view = LayoutInflater.from(context).inflate(R.layout.comment_tab_view, null);
		addView(view, llp);
		// findViewById searches this tab's children, which now include the inflated view; the id
		// is used as it stands.
		commentTitle = (TextView)findViewById(R.id.commnet_type);
		commentTitle.setText(title);
		commentCount = (TextView)findViewById(R.id.comment_count);
		blueLine = (ImageView)findViewById(R.id.blue_line);
		this.imageLoader = imageLoader;
	}

	public void setCommentCount(String count){
		commentCount.setText(count);
	}
	
	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		Resources res = commentTitle.getResources();
		if(selected){
			// The selected look is the same in day and night mode.
			commentTitle.setTextColor(res.getColor(R.color.color_18));
			commentCount.setBackgroundResource(R.drawable.comment_num_bg_selected);
			blueLine.setVisibility(View.VISIBLE);
		}else{
			// Day mode uses color_14 and the normal badge; otherwise color_12 and the night badge.
			commentTitle.setTextColor(res.getColor(imageLoader.isDayMode()?R.color.color_14:R.color.color_12));
			commentCount.setBackgroundResource(imageLoader.isDayMode()?R.drawable.comment_num_bg_normal:R.drawable.comment_num_bg_normal_night);
			// INVISIBLE rather than GONE keeps the underline's space, so the tab height does not
			// change between states.
			blueLine.setVisibility(View.INVISIBLE);
		}
	}
	
}

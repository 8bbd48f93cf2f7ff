/*
 * Holds the views of a screen's top bar and changes their text, visibility and click listeners.
 * RoboGuice fills the fields from the view ids, so the holder must be injected before any method
 * is called. The right-hand image and the progress bar share one spot: showing one hides the
 * other.
 */
package com.qualeto.android.view;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qualeto.android.SITE.app_9LWVAff.R;

import org.apache.commons.lang.StringUtils;

import roboguice.inject.InjectView;

public class TopBar {
	@InjectView(R.id.right_text_btn)
	private Button rightTextButton;
	
	@InjectView(R.id.top_bar_title)
	private TextView titleView;
	
	@InjectView(R.id.top_bar_progress)
	private ProgressBar progress;
	
	@InjectView(R.id.top_bar_image)
	private ImageView image;
	
	@InjectView(R.id.right_image_btn)
	private LinearLayout rightImageBtn;
	
	public void setRightBtn(String text, final View.OnClickListener onClickListener) {
		// Null or empty text hides the button but keeps its space, since INVISIBLE still takes up
		// layout room; the listener is attached anyway.
		rightTextButton.setVisibility(StringUtils.isEmpty(text)?View.INVISIBLE:View.VISIBLE);
		rightTextButton.setText(text);
		rightTextButton.setOnClickListener(onClickListener);
	}

	public void setRightBtn(int resId, final View.OnClickListener onClickListener) {
		// Shows the image container and swaps the progress bar out for the given image.
		rightImageBtn.setVisibility(View.VISIBLE);
		progress.setVisibility(View.GONE);
		image.setImageResource(resId);
		image.setVisibility(View.VISIBLE);
		image.setOnClickListener(onClickListener);
	}
	
	/**
	 * Puts the spinner in place of the right-hand image.
	 */
	public void showProgressing() {
		progress.setVisibility(View.VISIBLE);
		image.setVisibility(View.GONE);
	}

	public void hideProgressing() {
		progress.setVisibility(View.GONE);
		image.setVisibility(View.VISIBLE);
	}
	
	public void setTitle(String title) {
		titleView.setText(title);
	}

	public Button getRightTextButton() {
		return rightTextButton;
	}
}

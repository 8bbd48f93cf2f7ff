/*
 * A bottom-anchored dialog with a triangle pointer placed under an anchor x position. Its content
 * comes from the subclass's getView, placed in a frame whose background follows the skin.
 * show(SkinMode) creates the dialog first so the frame exists, then restyles only when the mode
 * differs from the last one applied.
 */
package com.qualeto.android.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.util.Utils;

public abstract class FadeDialog extends Dialog {
	private int anchorX;
	/**
	 * The window's offset from the bottom edge, because gravity is BOTTOM.
	 */
	private int y;
	private FrameLayout content;
	private SkinMode skinMode;

	public FadeDialog(Context context, int anchorX, int y) {
		super(context, R.style.CustomDialog);
		this.anchorX = anchorX;
		this.y = y;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_fade);
		setCanceledOnTouchOutside(true);

		content = (FrameLayout) findViewById(R.id.fade_dialog_content);
		// getView runs during onCreate, so subclass views exist only after the dialog has been
		// created.
		content.addView(getView());
		ImageView triangle = (ImageView) findViewById(R.id.triangle);
		LinearLayout.LayoutParams triangleParams = (LinearLayout.LayoutParams) triangle.getLayoutParams();
		// Centers the triangle on anchorX. For example, anchorX 200 with a triangle width of 20
		// gives a left margin of 190. This needs a fixed pixel width in the layout.
		triangleParams.leftMargin = anchorX - triangleParams.width / 2;

		Window window = getWindow();
		window.setWindowAnimations(android.R.style.Animation_Toast);
		// Removes the dim so content behind the dialog stays fully visible.
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams attributes = window.getAttributes();
		attributes.gravity = Gravity.BOTTOM;
		attributes.width = ViewGroup.LayoutParams.MATCH_PARENT;
		attributes.y = y;
	}

	protected abstract View getView();

	protected void updateResources(SkinMode skinMode) {
		this.skinMode = skinMode;
		Utils.updateViewBackgroundResource(content, R.color.white, R.color.color_15, skinMode);
	}

	public void show(SkinMode skinMode) {
		// create() builds content before updateResources touches it. Calling plain show() without
		// it would leave content null on the first styling.
		create();
		// The first call always restyles because the stored mode starts as null.
		if (Utils.shouldUpdateSkin(this.skinMode, skinMode)) {
			updateResources(skinMode);
		}
		show();
	}
}

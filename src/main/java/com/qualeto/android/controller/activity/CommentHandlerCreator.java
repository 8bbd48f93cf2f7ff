/*
 * Declares one callback that receives the view clicked as a comment.
 */
package com.qualeto.android.controller.activity;

import android.view.View;

public interface CommentHandlerCreator {
	void clickOnComment(View view);
}

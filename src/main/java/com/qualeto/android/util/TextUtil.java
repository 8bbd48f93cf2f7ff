/*
 * Formats text views: counts colored by like state and skin, comments with @-mentions highlighted,
 * and account rows with a label followed by a colored value.
 */
package com.qualeto.android.util;

import android.content.res.Resources;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.SkinMode;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextUtil {

	public static final Pattern AT_SCREEN_NAME_PATTERN = Pattern
			.compile("@([\\p{InCJK_Unified_Ideographs}\\p{Alnum}_-]+)");

	public static void setNum(TextView view, long num, Boolean likedByLoginUser, SkinMode skinMode) {
		view.setText(String.valueOf(num));
		// Boolean.TRUE.equals treats a null like-state the same as false, so null falls through to
		// the skin colors.
		if (Boolean.TRUE.equals(likedByLoginUser)) {
			view.setTextColor(view.getResources().getColor(R.color.color_18));
		} else {
			Utils.updateTextColor(view, R.color.color_8, R.color.color_9, skinMode);
		}
	}

	public static void setCommentContent(TextView view, String content, String screenName) {
		SpannableStringBuilder text = new SpannableStringBuilder();
		if (screenName != null) {
			// The "@name: " prefix is added before scanning, so the pattern loop below highlights
			// the author's name as well as mentions inside the content.
			text.append('@').append(screenName).append(": ");
		}
		text.append(content);
		int color = view.getResources().getColor(R.color.highlight_at_user);
		Matcher matcher = AT_SCREEN_NAME_PATTERN.matcher(text);
		while (matcher.find()) {
			text.setSpan(new ForegroundColorSpan(color), matcher.start(), matcher.end(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		view.setText(text);
	}

	public static void setAccountInfo(TextView view, String value, String label, boolean editable,
			SkinMode skinMode) {
		Resources res = view.getResources();
		boolean night = skinMode == SkinMode.NIGHT;
		// The value span begins after the label and two spaces. For example, the label "Name" puts
		// start at 6.
		SpannableStringBuilder text = new SpannableStringBuilder(label).append("  ");
		int start = text.length();
		text.append(value);
		// Editable values and read-only values each get their own color pair, with the night or
		// day member chosen by skin.
		int valueColor = editable ? (night ? R.color.color_4 : R.color.color_7) : (night ? R.color.color_9
				: R.color.color_8);
		text.setSpan(new ForegroundColorSpan(res.getColor(valueColor)), start, text.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		view.setText(text);
	}
}

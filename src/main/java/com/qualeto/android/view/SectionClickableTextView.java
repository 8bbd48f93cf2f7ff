/*
 * TextView built up from appended sections, each covered by one span: either a clickable span that
 * starts an Intent and draws in a fixed color without underline, or a plain foreground color span.
 * Both constructors install LinkMovementMethod, without which taps never reach
 * ClickableSpan.onClick.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class SectionClickableTextView extends TextView {

	public SectionClickableTextView(Context context) {
		super(context);
		setMovementMethod(LinkMovementMethod.getInstance());
	}

	public SectionClickableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setMovementMethod(LinkMovementMethod.getInstance());
	}

	public void append(String text, SectionClickableSpan span) {
		appendSpan(text, span);
	}

	public void append(String text, ColorSpan span) {
		appendSpan(text, span);
	}

	private void appendSpan(String text, CharacterStyle span) {
		SpannableString section = new SpannableString(text);
		// The span covers the whole section, and exclusive bounds keep it from spreading onto text
		// appended later.
		section.setSpan(span, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		append(section);
	}

	public static class SectionClickableSpan extends ClickableSpan {
		private Context context;
		private int color;
		private Intent intent;

		public SectionClickableSpan(Context context, int colorResId, Intent intent) {
			this.context = context;
			// The color is resolved once here, and updateDrawState reuses it on every draw.
			this.color = context.getResources().getColor(colorResId);
			this.intent = intent;
		}

		@Override
		public void onClick(View widget) {
			context.startActivity(intent);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setColor(color);
			// Drops the underline that ClickableSpan draws by default.
			ds.setUnderlineText(false);
		}
	}

	public static class ColorSpan extends ForegroundColorSpan {
		public ColorSpan(Context context, int colorResId) {
			super(context.getResources().getColor(colorResId));
		}
	}
}

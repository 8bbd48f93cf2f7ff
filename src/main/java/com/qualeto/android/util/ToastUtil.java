/*
 * Shows a toast in the middle of the screen whose view is a custom TextView: white 16sp text,
 * vertically centred, on the common dialog background. The resource-id overload resolves the
 * string and delegates to the String overload, and both return the Toast after show() has already
 * been called.
 */
package com.qualeto.android.util;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.qualeto.android.commons.R;

public class ToastUtil {

	public static Toast show(Context context, int msgInRes, int duration){
		return show(context, context.getString(msgInRes), duration);
	}
	public static Toast show(Context context, String msg, int duration){
        // No text is passed because the default view is replaced by the TextView built below.
        Toast t = Toast.makeText(context, null, duration);
        TextView tv = new TextView(context);
        tv.setBackgroundResource(R.drawable.common_dialog_bg);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tv.setText(msg);
        
        t.setView(tv);
        t.setGravity(Gravity.CENTER, 0, 0);

        t.show();
        return t;
	}
}

/*
 * A dialog listing string options as radio buttons, mapping list positions to values of type T
 * through a ValueConverter. initValue is converted to a position for the adapter's preselection. A
 * tap checks only the tapped button, passes converter.fromPosition(position) to onSelected and
 * dismisses the dialog. The first constructor leaves skinMode null and uses the day theme. The
 * second chooses the theme from skinMode, and onCreate applies night colours only for
 * SkinMode.NIGHT.
 */
package com.qualeto.android.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.RadioSelectionDialogAdapter;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.util.Constants;

import java.util.List;

public abstract class RadioSelectionDialog<T> extends Dialog implements AdapterView.OnItemClickListener {
    private String title;
    private RadioSelectionDialogAdapter<T> adapter;
    private ValueConverter<T> converter;
    private SkinMode skinMode;

    public RadioSelectionDialog(Context context, String title, List<String> items, T initValue, ValueConverter<T> converter) {
        super(context, R.style.CustomDialog);
        this.title = title;
        adapter = new RadioSelectionDialogAdapter<T>(context, items, converter.toPosition(initValue));
        this.converter = converter;
    }
    
    public RadioSelectionDialog(Context context, String title, List<String> items, T initValue, ValueConverter<T> converter, SkinMode skinMode) {
        // Any mode other than DAY, including null, selects the night theme.
        super(context, skinMode == SkinMode.DAY ? R.style.CustomDialog : R.style.CustomDialogNightMode);
        this.title = title;
        adapter = new RadioSelectionDialogAdapter<T>(context, items, converter.toPosition(initValue));
        this.converter = converter;
        this.skinMode = skinMode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.radio_selection_dialog);
        setCanceledOnTouchOutside(true);

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(this.title);

        ListView selectionList = (ListView) findViewById(R.id.selection_list);
        selectionList.setAdapter(adapter);
        // skinMode is null when the first constructor was used; the adapter receives it as is.
        adapter.setSkinMode(skinMode);
        selectionList.setOnItemClickListener(this);
        if(skinMode==SkinMode.NIGHT){
        	Resources res = getContext().getResources();
        	title.setTextColor(res.getColor(R.color.color_12));
        	findViewById(R.id.horizontal_line).setBackgroundColor(res.getColor(R.color.dialog_line_night));
        	selectionList.setDivider(new ColorDrawable(res.getColor(R.color.dialog_line_night)));
			selectionList.setDividerHeight(1);
        }

        WindowManager.LayoutParams layoutparams = this.getWindow().getAttributes();
        // Width is the display width times 0.97, truncated: 720 px gives 698 px.
        layoutparams.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * Constants.DIALOG_WIDTH_RATIO);
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getChildCount covers only the rows currently laid out, and each is cast to RadioButton,
        // so the adapter's rows must be RadioButtons.
        int size = parent.getChildCount();
        for (int i = 0; i < size; ++i) {
            ((RadioButton) parent.getChildAt(i)).setChecked(false);
        }
        ((RadioButton) view).setChecked(true);
        // The value comes from the list position, not from the clicked view.
        this.onSelected(converter.fromPosition(position));
        dismiss();
    }

    protected abstract void onSelected(T value);

    /**
     * fromPosition and toPosition must be inverses, or the preselected row will not match
     * initValue.
     */
    public static interface ValueConverter<E> {
        E fromPosition(int position);

        int toPosition(E value);
    }

    /**
     * Positions equal enum ordinals, so the items list must follow declaration order: for an enum
     * SMALL, MEDIUM, LARGE, MEDIUM maps to position 1 and back.
     */
    public static class EnumConverter<E extends Enum<E>> implements ValueConverter<E> {
        private Class<E> clazz;

        public EnumConverter(Class<E> clazz) {
            this.clazz = clazz;
        }

        public E fromPosition(int position) {
            // getEnumConstants returns constants in declaration order; a position outside that
            // range throws ArrayIndexOutOfBoundsException.
            return clazz.getEnumConstants()[position];
        }

        public int toPosition(E t) {
            return t.ordinal();
        }
    }
}

/*
 * Adapter for share targets. Each row shows an icon and a name taken from resource ids. Its view
 * tag is the name resource id, so a click handler can tell the targets apart. The name colour
 * follows whatever mode setSkinMode last stored, and that field starts unset.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.ShareItemResource;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.util.Utils;

import java.util.List;

public class ShareItemsAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<ShareItemResource> shareItems;
	private SkinMode skinMode;

	public ShareItemsAdapter(Context context, List<ShareItemResource> shareItems) {
		inflater = LayoutInflater.from(context);
		this.shareItems = shareItems;
	}

	public void setSkinMode(SkinMode skinMode) {
		this.skinMode = skinMode;
	}

	@Override
	public int getCount() {
		return shareItems.size();
	}

	@Override
	public ShareItemResource getItem(int position) {
		return shareItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// There is no holder here; child views are looked up on every bind.
			convertView = inflater.inflate(R.layout.share_item, parent, false);
		}
		ShareItemResource item = shareItems.get(position);
		((ImageView) convertView.findViewById(R.id.image)).setImageResource(item.getIconResId());
		TextView name = (TextView) convertView.findViewById(R.id.name);
		name.setText(item.getNameResId());
		// Recoloured on every bind, so a row recycled after setSkinMode picks up the new mode.
		Utils.updateTextColor(name, R.color.color_7, R.color.color_12, skinMode);
		// The name resource id doubles as the target's identity; two targets with the same name id
		// could not be told apart.
		convertView.setTag(item.getNameResId());
		return convertView;
	}
}

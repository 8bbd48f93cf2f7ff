/*
 * Feeds a two-row list of update types, site first and friends second, and shows a check image
 * only on the row equal to currentUpdateType. getView reuses row views through a holder kept in
 * each view's tag. The holder's display compares its item against the adapter's current type. The
 * setter does not notify the list, so rows keep the old mark until they are redrawn.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualeto.android.SITE.app_9LWVAff.R;
import com.qualeto.android.model.domain.TopBarPopupItem;

import java.util.ArrayList;
import java.util.List;

public class UpdateTypeAdapter extends BaseAdapter {
	/**
	 * The selected type. display calls equals on it for every row, so it must be set before any
	 * row is drawn.
	 */
	private TopBarPopupItem currentUpdateType;
	private List<TopBarPopupItem> types;
	private LayoutInflater inflater;
	public static final TopBarPopupItem FRIENDS_UPDATE = new TopBarPopupItem(
			"好友动态", null);
	public static final TopBarPopupItem SITE_UPDATE = new TopBarPopupItem(
			"站内动态");

	public UpdateTypeAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		// Insertion order fixes the positions: site is 0 and friends is 1, and getItemId returns
		// that same index.
		types = new ArrayList<TopBarPopupItem>();
		types.add(SITE_UPDATE);
		types.add(FRIENDS_UPDATE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UpdateTypeViewHolder holder;
		// A null convertView means there is no recycled row, so the row is inflated, its children
		// are found once into a holder, and the holder is stored in the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.update_type_list_item, null);
			holder = new UpdateTypeViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (UpdateTypeViewHolder) convertView.getTag();
		}
		holder.display(getItem(position));
		return convertView;
	}

	@Override
	public int getCount() {
		return types.size();
	}

	@Override
	public TopBarPopupItem getItem(int position) {
		return types.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public TopBarPopupItem getCurrentUpdateType() {
		return currentUpdateType;
	}

	public void setCurrentUpdateType(TopBarPopupItem currentUpdateType) {
		this.currentUpdateType = currentUpdateType;
	}

	private final class UpdateTypeViewHolder {
		private TextView titleView;
		private ImageView imageView;

		UpdateTypeViewHolder(View convertView) {
			titleView = (TextView) convertView.findViewById(R.id.title);
			imageView = (ImageView) convertView.findViewById(R.id.selected);
		}

		private void display(TopBarPopupItem item) {
			// INVISIBLE rather than GONE keeps the image's layout space whether or not the row is
			// selected.
			imageView.setVisibility(currentUpdateType.equals(item) ? View.VISIBLE
					: View.INVISIBLE);
			titleView.setText(item.getName());
		}
	}
}

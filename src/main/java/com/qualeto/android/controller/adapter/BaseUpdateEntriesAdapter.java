/*
 * Backs a list of update entries with three row layouts, chosen by the runtime class of each
 * entry. On first use, getView inflates the matching layout and asks the subclass's
 * createUpdateItem for a holder. On every bind it calls display with the entry, the image loader
 * and the current image display policy, then applies the skin. UpdatesData holds the entries plus
 * a max action time: addAllFirst prepends and trims them, and toStoreData makes a capped copy for
 * storage.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.ImageDisplayPolicy;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.model.domain.mobile.MobileCommentLikeUpdateEntry;
import com.qualeto.model.domain.mobile.MobileCommentUpdateEntry;
import com.qualeto.model.domain.mobile.MobileItemLikeUpdateEntry;
import com.qualeto.model.domain.mobile.MobileUpdateEntry;

import java.util.LinkedList;
import java.util.List;

import roboguice.RoboGuice;

public abstract class BaseUpdateEntriesAdapter extends BaseAdapter {
	private Context context;
	private ImageLoader imageLoader;
	private UpdatesData updatesData = new UpdatesData();

	public BaseUpdateEntriesAdapter(Context context) {
		this.context = context;
		// The ImageLoader comes from the RoboGuice injector for this context instead of the
		// constructor's arguments.
		this.imageLoader = RoboGuice.getInjector(context).getInstance(
				ImageLoader.class);
	}

	@Override
	public int getCount() {
		return updatesData.getUpdateEntries().size();
	}

	@Override
	public MobileUpdateEntry getItem(int position) {
		return updatesData.getUpdateEntries().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public UpdatesData getUpdatesData() {
		return updatesData;
	}

	/**
	 * Does not call notifyDataSetChanged; the caller has to refresh the list.
	 */
	public void setUpdatesData(UpdatesData updatesData) {
		this.updatesData = updatesData;
	}

	static final int TYPE_LIKE_UPDATE = 0;
	static final int TYPE_COMMENT_UPDATE = 1;
	static final int TYPE_COMMENT_LIKE_UPDATE = 2;

	/**
	 * The returned type must stay in 0..getViewTypeCount()-1 as ListView requires; an entry of any
	 * other class throws IllegalArgumentException.
	 */
	@Override
	public int getItemViewType(int position) {
		MobileUpdateEntry updateEntry = getItem(position);
		if (updateEntry instanceof MobileItemLikeUpdateEntry) {
			return TYPE_LIKE_UPDATE;
		} else if (updateEntry instanceof MobileCommentUpdateEntry) {
			return TYPE_COMMENT_UPDATE;
		} else if (updateEntry instanceof MobileCommentLikeUpdateEntry) {
			return TYPE_COMMENT_LIKE_UPDATE;
		} else {
			throw new IllegalArgumentException("Unsupport update type: "
					+ updateEntry.getClass());
		}
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of TYPE_ constants above.
		return 3;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UpdateItem updateItem;
		if (convertView == null) {
			int type = getItemViewType(position);
			// There is no default case: getItemViewType throws for unknown classes, so type is one
			// of the three here.
			switch (type) {
			case TYPE_LIKE_UPDATE:
				convertView = View.inflate(context, R.layout.like_update_item,
						null);
				break;
			case TYPE_COMMENT_UPDATE:
				convertView = View.inflate(context, R.layout.comment_update_item,
						null);
				break;
			case TYPE_COMMENT_LIKE_UPDATE:
				convertView = View.inflate(context,
						R.layout.comment_like_update_item, null);
				break;
			}
			updateItem = createUpdateItem(type, convertView);
			convertView.setOnClickListener(null);
			convertView.setTag(updateItem);
		} else {
			updateItem = (UpdateItem) convertView.getTag();
		}
		// imageDisplayPolicy stays null until setImageDisplayPolicy is called.
		updateItem.display(position, getItem(position), imageLoader,
				imageDisplayPolicy);
		updateItem.updateSkins(imageLoader.skinMode());
		return convertView;
	}

	private ImageDisplayPolicy imageDisplayPolicy;

	public void setImageDisplayPolicy(ImageDisplayPolicy imageDisplayPolicy) {
		this.imageDisplayPolicy = imageDisplayPolicy;
	}

	/**
	 * Receives the view type so the subclass can pick a holder that fits the layout inflated for
	 * it.
	 */
	protected abstract UpdateItem createUpdateItem(int viewType, View updateItemView);

	public static final class UpdatesData {
		private LinkedList<MobileUpdateEntry> updateEntries;
		/**
		 * Action time in milliseconds of the last retained entry; null for a new instance until a
		 * trim or toStoreData sets it.
		 */
		private Long maxActionTimeInMs;

		public UpdatesData() {
			this.updateEntries = new LinkedList<MobileUpdateEntry>();
		}

		private UpdatesData(
				LinkedList<MobileUpdateEntry> updateEntries,
				Long maxActionTimeInMs) {
			super();
			this.updateEntries = updateEntries;
			this.maxActionTimeInMs = maxActionTimeInMs;
		}

		/**
		 * Example: with 5 entries held, prepending 18 with retainNumFirst 20 gives 23, so the
		 * first 20 are kept and the max time becomes the 20th entry's action time. Without a trim,
		 * the max time is left unchanged. A trim replaces the list, so lists obtained earlier from
		 * getUpdateEntries no longer track this object.
		 */
		public void addAllFirst(List<MobileUpdateEntry> updateEntries,
				int retainNumFirst) {
			this.updateEntries.addAll(0, updateEntries);
			if (this.updateEntries.size() > retainNumFirst) {
				this.updateEntries = new LinkedList<MobileUpdateEntry>(
						this.updateEntries.subList(0, retainNumFirst));
				this.setMaxActionTimeInMs(this.updateEntries
						.get(this.updateEntries.size() - 1).getActionTime()
						.getTime());
			}
		}

		public List<MobileUpdateEntry> getUpdateEntries() {
			return updateEntries;
		}

		public void setUpdateEntries(LinkedList<MobileUpdateEntry> updateEntries) {
			this.updateEntries = updateEntries;
		}

		public Long getMaxActionTimeInMs() {
			return maxActionTimeInMs;
		}

		public void setMaxActionTimeInMs(Long maxActionTimeInMs) {
			this.maxActionTimeInMs = maxActionTimeInMs;
		}

		public UpdatesData toStoreData() {
			LinkedList<MobileUpdateEntry> storeUpdateEntries;
			// only the first 20 entries are kept for storage
			if (updateEntries.size() > 20) {
				storeUpdateEntries = new LinkedList<MobileUpdateEntry>(
						updateEntries.subList(0, 20));
			} else {
				storeUpdateEntries = new LinkedList<MobileUpdateEntry>(
						updateEntries);
			}

			// An empty copy stores a null max time instead of reading a last element.
			return new UpdatesData(storeUpdateEntries,
					storeUpdateEntries.isEmpty() ? null : storeUpdateEntries.get(storeUpdateEntries.size() - 1)
							.getActionTime().getTime());
		}
	}
}

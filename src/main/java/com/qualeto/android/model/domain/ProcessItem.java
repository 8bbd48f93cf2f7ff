/*
 * Carries a channel id and a name through a Parcel, with value equality over both fields.
 * writeToParcel writes the id and then the name, and CREATOR reads them back in the same order.
 */
package com.qualeto.android.model.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class ProcessItem implements Parcelable {

	private String channelId;
	private String name;

	public ProcessItem(String channelId, String name) {
		this.channelId = channelId;
		this.name = name;
	}

	public String getChannelId() {
		return channelId;
	}

	public String getName() {
		return name;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(channelId);
		dest.writeString(name);
	}

	public static final Parcelable.Creator<ProcessItem> CREATOR = new Parcelable.Creator<ProcessItem>() {

		@Override
		public ProcessItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the first readString fills channelId and
			// the second fills name, matching the write order. Swapping the writes without
			// changing this would swap the fields.
			return new ProcessItem(in.readString(), in.readString());
		}

		@Override
		public ProcessItem[] newArray(int size) {
			return new ProcessItem[size];
		}
	};

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Example: with both fields null, the result is 31 * (31 * 1) = 961.
		result = prime * result + ((channelId == null) ? 0 : channelId.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ProcessItem other = (ProcessItem) obj;
		if (channelId == null) {
			if (other.channelId != null)
				return false;
		} else if (!channelId.equals(other.channelId))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "ProcessItem[channelId=" + channelId + ", name=" + name + "]";
	}
}

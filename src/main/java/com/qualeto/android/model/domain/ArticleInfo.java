/*
 * Parcelable value object for an article: its item id, title, like and comment counts, whether the
 * logged-in user liked it, and a site-app flag. It can be built from a bare id and title, from a
 * MobileItem, or from a MobileItemEntry that also supplies the counts. CREATOR rebuilds it from a
 * Parcel using the all-fields constructor. equals and hashCode compare all seven fields.
 */
package com.qualeto.android.model.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.qualeto.model.domain.mobile.MobileItem;
import com.qualeto.model.domain.mobile.MobileItemEntry;

import org.apache.commons.lang.BooleanUtils;

public class ArticleInfo implements Parcelable {

	private String itemId;
	private String title;
	private long numUsersLikeIt;
	private long numUsersCommentIt;
	private long numWeiboCommentIt;
	private boolean likedByLoginUser;
	private boolean siteAppItem;

	/**
	 * Package-private no-argument constructor that leaves every field at its default value.
	 */
	ArticleInfo() {
		super();
	}

	public ArticleInfo(String itemId, String title) {
		super();
		this.itemId = itemId;
		this.title = title;
	}

	/**
	 * Used only by CREATOR to restore all seven fields from a parcel.
	 */
	private ArticleInfo(String itemId, String title, long numUsersLikeIt,
			long numUsersCommentIt, long numWeiboCommentIt,
			boolean likedByLoginUser, boolean siteAppItem) {
		this(itemId, title);
		this.numUsersLikeIt = numUsersLikeIt;
		this.numUsersCommentIt = numUsersCommentIt;
		this.numWeiboCommentIt = numWeiboCommentIt;
		this.likedByLoginUser = likedByLoginUser;
		this.siteAppItem = siteAppItem;
	}

	public ArticleInfo(MobileItem item) {
		// The item's metadata becomes the title.
		this(item.getId(), item.getMetadata());
	}

	public ArticleInfo(MobileItemEntry updateEntry) {
		// siteAppItem is not copied from the entry, so it stays false.
		this(updateEntry.getItem());
		numUsersLikeIt = updateEntry.getNumUsersLikeIt();
		numUsersCommentIt = updateEntry.getNumUsersCommentIt();
		numWeiboCommentIt = updateEntry.getNumWeiboCommentIt();
		likedByLoginUser = updateEntry.isLikedByLoginUser();
	}

	public String getItemId() {
		return itemId;
	}

	public String getTitle() {
		return title;
	}

	public long getNumUsersLikeIt() {
		return numUsersLikeIt;
	}

	public void setNumUsersLikeIt(long numUsersLikeIt) {
		this.numUsersLikeIt = numUsersLikeIt;
	}

	public long getNumUsersCommentIt() {
		return numUsersCommentIt;
	}

	public void setNumUsersCommentIt(long numUsersCommentIt) {
		this.numUsersCommentIt = numUsersCommentIt;
	}

	public long getNumWeiboCommentIt() {
		return numWeiboCommentIt;
	}

	public void setNumWeiboCommentIt(long numWeiboCommentIt) {
		this.numWeiboCommentIt = numWeiboCommentIt;
	}

	public boolean isLikedByLoginUser() {
		return likedByLoginUser;
	}

	public void setLikedByLoginUser(boolean liked) {
		this.likedByLoginUser = liked;
	}

	/**
	 * Sum of the two comment counts; for example, 4 user comments and 6 Weibo comments give 10.
	 */
	public long getNumComments() {
		return numUsersCommentIt + numWeiboCommentIt;
	}

	public boolean isSiteAppItem() {
		return siteAppItem;
	}

	public void setSiteAppItem(boolean siteAppItem) {
		this.siteAppItem = siteAppItem;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in createFromParcel exactly, because a Parcel
		// is read sequentially; booleans are written as 1 or 0.
		dest.writeString(itemId);
		dest.writeString(title);
		dest.writeLong(numUsersLikeIt);
		dest.writeLong(numUsersCommentIt);
		dest.writeLong(numWeiboCommentIt);
		dest.writeInt(BooleanUtils.toInteger(likedByLoginUser));
		dest.writeInt(BooleanUtils.toInteger(siteAppItem));
	}

	public static final Parcelable.Creator<ArticleInfo> CREATOR = new Parcelable.Creator<ArticleInfo>() {

		@Override
		public ArticleInfo createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the reads consume values in the order
			// writeToParcel wrote them; a boolean is true only when its int is 1.
			return new ArticleInfo(in.readString(), in.readString(),
					in.readLong(), in.readLong(), in.readLong(), in.readInt() == 1,
					in.readInt() == 1);
		}

		@Override
		public ArticleInfo[] newArray(int size) {
			return new ArticleInfo[size];
		}
	};

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the same fields as equals, so equal objects hash alike; because the setters change
		// counts and flags, an instance's hash changes after a setter call.
		result = prime * result + ((itemId == null) ? 0 : itemId.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false.
		result = prime * result + (likedByLoginUser ? 1231 : 1237);
		// Each long is folded into an int by XOR-ing its high and low 32 bits.
		result = prime * result
				+ (int) (numUsersCommentIt ^ (numUsersCommentIt >>> 32));
		result = prime * result
				+ (int) (numUsersLikeIt ^ (numUsersLikeIt >>> 32));
		result = prime * result
				+ (int) (numWeiboCommentIt ^ (numWeiboCommentIt >>> 32));
		result = prime * result + (siteAppItem ? 1231 : 1237);
		result = prime * result + ((title == null) ? 0 : title.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires an exact class match, so an instance of a subclass never equals an ArticleInfo.
		if (getClass() != obj.getClass())
			return false;
		ArticleInfo other = (ArticleInfo) obj;
		if (itemId == null) {
			if (other.itemId != null)
				return false;
		} else if (!itemId.equals(other.itemId))
			return false;
		if (likedByLoginUser != other.likedByLoginUser)
			return false;
		if (numUsersCommentIt != other.numUsersCommentIt)
			return false;
		if (numUsersLikeIt != other.numUsersLikeIt)
			return false;
		if (numWeiboCommentIt != other.numWeiboCommentIt)
			return false;
		if (siteAppItem != other.siteAppItem)
			return false;
		if (title == null) {
			if (other.title != null)
				return false;
		} else if (!title.equals(other.title))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "ArticleInfo [itemId=" + itemId + ", title=" + title
				+ ", numUsersLikeIt=" + numUsersLikeIt
				+ ", numUsersCommentIt=" + numUsersCommentIt
				+ ", numWeiboCommentIt=" + numWeiboCommentIt
				+ ", likedByLoginUser=" + likedByLoginUser + ", siteAppItem="
				+ siteAppItem + "]";
	}
}

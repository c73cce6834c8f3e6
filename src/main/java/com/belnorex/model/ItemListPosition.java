/*
 * Holds a list position and an offset, both 0 until set, and passes them through a Parcel.
 */
package com.belnorex.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ItemListPosition implements Parcelable {
	public int offset = 0;
	public int position = 0;

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes position before offset, the reverse of the field declaration order; the Parcel
	 * constructor reads in this same order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(position);
		dest.writeInt(offset);
	}

	public ItemListPosition(int position, int offset) {
		this.position = position;
		this.offset = offset;
	}

	private ItemListPosition(Parcel in) {
		this.position = in.readInt();
		this.offset = in.readInt();
	}

	public static final Creator<ItemListPosition> CREATOR = new Creator<ItemListPosition>() {
		@Override
		public ItemListPosition createFromParcel(Parcel source) {
			return new ItemListPosition(source);
		}

		@Override
		public ItemListPosition[] newArray(int size) {
			return new ItemListPosition[size];
		}
	};
}

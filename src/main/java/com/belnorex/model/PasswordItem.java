/*
 * Groups password rows into named slots for name, icon and show rows plus a list of other rows,
 * with header and uploaded flags. checkAndSetUploadedStatus derives isUploaded from the rows'
 * statuses, and getAllRows flattens the slots into one list. Parceling writes the three slots, the
 * list and then both flags, and the constructor reads them in that order.
 */
package com.belnorex.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class PasswordItem implements Parcelable {
	public PasswordRow nameRow;
	public PasswordRow iconRow;
	public PasswordRow showRow;
	public ArrayList<PasswordRow> otherRows=new ArrayList<PasswordRow>();

	public boolean isHeader = false;
	public boolean isUploaded = false;

	/**
	 * Any non-null row whose status is not STATUS_UPLOADED sets false and returns. If every
	 * present row is uploaded and at least one exists, it sets true; with no rows, isUploaded
	 * keeps its prior value. A list holding only nulls still counts as having rows.
	 */
	public void checkAndSetUploadedStatus(){
		if(nameRow!=null && !BaseSyncedInfo.STATUS_UPLOADED.equals(nameRow.status)){
			isUploaded = false;
			return;
		}

		if(iconRow!=null && !BaseSyncedInfo.STATUS_UPLOADED.equals(iconRow.status)){
			isUploaded = false;
			return;
		}

		if(showRow!=null && !BaseSyncedInfo.STATUS_UPLOADED.equals(showRow.status)){
			isUploaded = false;
			return;
		}

		for (PasswordRow row:otherRows){
			if(row!=null&&!BaseSyncedInfo.STATUS_UPLOADED.equals(row.status)){
				isUploaded=false;
				return;
			}
		}

		if(nameRow!=null || iconRow!=null || showRow!=null || otherRows.size()>0)
			isUploaded=true;
	}

	/**
	 * Order is name, icon, show, then otherRows as stored, including any null entries.
	 */
	public ArrayList<PasswordRow> getAllRows(){
		ArrayList<PasswordRow> results=new ArrayList<>();
		if (nameRow!=null) results.add(nameRow);
		if(iconRow!=null) results.add(iconRow);
		if(showRow!=null) results.add(showRow);
		results.addAll(otherRows);
		return results;
	}

	public PasswordItem() { }


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(this.nameRow, flags);
		dest.writeParcelable(this.iconRow, flags);
		dest.writeParcelable(this.showRow, flags);
		dest.writeTypedList(this.otherRows);
		dest.writeByte(this.isHeader ? (byte) 1 : (byte) 0);
		dest.writeByte(this.isUploaded ? (byte) 1 : (byte) 0);
	}

	private PasswordItem(Parcel in) {
		this.nameRow = in.readParcelable(PasswordRow.class.getClassLoader());
		this.iconRow = in.readParcelable(PasswordRow.class.getClassLoader());
		this.showRow = in.readParcelable(PasswordRow.class.getClassLoader());
		this.otherRows = in.createTypedArrayList(PasswordRow.CREATOR);
		this.isHeader = in.readByte() != 0;
		this.isUploaded = in.readByte() != 0;
	}

	public static final Creator<PasswordItem> CREATOR = new Creator<PasswordItem>() {
		@Override
		public PasswordItem createFromParcel(Parcel source) {
			return new PasswordItem(source);
		}

		@Override
		public PasswordItem[] newArray(int size) {
			return new PasswordItem[size];
		}
	};
}

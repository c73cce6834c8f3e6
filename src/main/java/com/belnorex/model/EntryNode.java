/*
 * Models one node in a tree of named entries, either a file or a container of children, with
 * sizes, a modification time and an optional SyncedFile tag. Size and time texts are built lazily
 * and cached. Parceling carries the scalars, the cached texts and the tag but not parent or
 * childList, so a rebuilt node has no links and an empty child list.
 */
package com.belnorex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.belnorex.BigDApp;
import com.belnorex.crypto.DateUtils;
import com.belnorex.crypto.FileUtils;

import norvania.rarzip7ziptar.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EntryNode implements Parcelable {
	public boolean isFileEntry = false;
	public String entry = null;
	public EntryNode parent = null;
	public List<EntryNode> childList = new ArrayList<EntryNode>();
	public long realSize = 0;
	public long packedSize = 0;
	public long modifiedDate = 0;
	public SyncedFile tag;

	private String sizeText;
	private String mModifiedTime;

	public EntryNode() { }

	public EntryNode(String entry) {
		this.entry = entry;
	}

	public EntryNode(String entry, boolean isFileEntry) {
		this.entry = entry;
		this.isFileEntry = isFileEntry;
	}

	/**
	 * Formats modifiedDate once and caches it, so a later change to modifiedDate is not shown; a
	 * value of 0 formats as the epoch.
	 */
	public String getModifiedTime() {
		if (mModifiedTime == null || mModifiedTime.length() < 1) {
			mModifiedTime = DateUtils.formatDate(new Date(modifiedDate));
		}
		return mModifiedTime;
	}

	/**
	 * A file node formats realSize, but stays null while realSize is 0 or less and retries on each
	 * call. A container counts its children: 0 or 1 uses the singular string (e.g. "1 " plus
	 * item), and 3 gives "3 " plus items. The cached text ignores children added later.
	 */
	public String getTextSize() {
		if (isFileEntry) {
			if (sizeText == null) {
				if (realSize > 0) {
					sizeText = FileUtils.formatFileSize(realSize);
				}
			}
		} else {
			if (sizeText == null || sizeText.length() < 1) {
				int count = childList.size();
				if (count < 2) {
					sizeText = count + " " + BigDApp.getAppContext().getString(R.string.item);
				} else {
					sizeText = count + " " + BigDApp.getAppContext().getString(R.string.items);
				}
			}
		}
		return sizeText;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByte(this.isFileEntry ? (byte) 1 : (byte) 0);
		dest.writeString(this.entry);
		dest.writeLong(this.realSize);
		dest.writeLong(this.packedSize);
		dest.writeLong(this.modifiedDate);
		dest.writeString(this.sizeText);
		dest.writeString(this.mModifiedTime);
		dest.writeParcelable(this.tag, flags);
	}

	private EntryNode(Parcel in) {
		this.isFileEntry = in.readByte() != 0;
		this.entry = in.readString();
		this.realSize = in.readLong();
		this.packedSize = in.readLong();
		this.modifiedDate = in.readLong();
		this.sizeText = in.readString();
		this.mModifiedTime = in.readString();
		this.tag = in.readParcelable(SyncedFile.class.getClassLoader());
	}

	public static final Creator<EntryNode> CREATOR = new Creator<EntryNode>() {
		@Override
		public EntryNode createFromParcel(Parcel source) {
			return new EntryNode(source);
		}

		@Override
		public EntryNode[] newArray(int size) {
			return new EntryNode[size];
		}
	};
}

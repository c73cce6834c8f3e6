/*
 * Wraps a File as a list row with an icon, a selection state, a checked flag, and lazily built
 * size and time texts. saveState and restoreState keep one earlier state so a temporary state can
 * be undone, and isCompressedFile looks at both. Rows sort by case-insensitive name. Parceling
 * writes the path and the cached texts, so a rebuilt row keeps its display values.
 */
package com.belnorex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.belnorex.BigDApp;
import com.belnorex.crypto.DateUtils;
import com.belnorex.crypto.FileUtils;

import norvania.rarzip7ziptar.R;

import java.io.File;
import java.util.Date;

public class FileItem implements Comparable<FileItem>, Parcelable {

	/**
	 * State codes held in mState and mOldState; a row in EXTRACT_STATE, current or saved, makes
	 * isCompressedFile true.
	 */
	public static final int NORMAL_STATE = 0;
	public static final int EXTRACT_STATE = 1;
	public static final int SELECTED_STATE = 2;
	public static final int UNSELECTED_STATE = 3;

	private File mFile;
	private String mIcon;
	private int mState = NORMAL_STATE;
	private int mOldState = NORMAL_STATE;
	private boolean mChecked = false;
	private String mFileSize;
	private String mModifiedTime;
	private boolean mIsSdCard = false;
	// Set on a row read back from a parcel that was the ".." row, whose name is not its file's.
	private boolean mIsParentRow = false;

	public File getFile() {
		return mFile;
	}

	/**
	 * A file formats its length; anything else counts the names list() returns. For example, 1
	 * gives "1 " plus item and 5 gives "5 " plus items. The text is cached, so a folder's count
	 * stays fixed after the first call.
	 */
	public String getFileSize() {
		if (mFileSize == null || mFileSize.length() < 1) {
			// A null mFile, or list() returning null, counts as 0 items.
			if (mFile != null && mFile.isFile()) {
				mFileSize = FileUtils.formatFileSize(mFile.length());
			} else {
				String[] files = mFile == null ? null : mFile.list();
				int count = files == null ? 0 : files.length;
				if (count < 2) {
					mFileSize = count + " " + BigDApp.getAppContext().getString(R.string.item);
				} else {
					mFileSize = count + " " + BigDApp.getAppContext().getString(R.string.items);
				}
			}
		}
		return mFileSize;
	}

	public String getIcon() {
		return mIcon;
	}

	/**
	 * Needs mFile set on the first call unless a cached text came from a parcel.
	 */
	public String getModifiedTime() {
		if (mModifiedTime == null || mModifiedTime.length() < 1) {
			mModifiedTime = DateUtils.formatDate(new Date(mFile.lastModified()));
		}
		return mModifiedTime;
	}

	/**
	 * An SD card row is prefixed, so a file named sdcard1 shows as "SDCard - sdcard1".
	 */
	public String getName() {
		if (mIsParentRow) {
			return "..";
		}
		if (mFile != null) {
			String result = mFile.getName();
			if (mIsSdCard) {
				result = "SDCard - " + result;
			}
			return result;
		}
		return "";
	}

	public int getOldState() {
		return mOldState;
	}

	public int getState() {
		return mState;
	}

	public boolean isChecked() {
		return mChecked;
	}

	/**
	 * Checking the saved state too keeps a row marked compressed while it temporarily holds a
	 * selection state after saveState.
	 */
	public boolean isCompressedFile() {
		return mOldState == EXTRACT_STATE || mState == EXTRACT_STATE;
	}

	public void restoreState() {
		mState = mOldState;
	}

	/**
	 * Call before setting a temporary state so restoreState can return to it; otherwise
	 * restoreState yields the last saved value, initially NORMAL_STATE.
	 */
	public void saveState() {
		mOldState = mState;
	}

	public void setChecked(boolean isChecked) {
		mChecked = isChecked;
	}

	public void setFile(File file) {
		mFile = file;
	}

	public void setIcon(String icon) {
		mIcon = icon;
	}

	public void setIsSdCard(boolean isSdcard) {
		mIsSdCard = isSdcard;
	}

	public void setState(int state) {
		mState = state;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A null file is written as "" and read back as null.
		if (mFile != null) {
			dest.writeString(mFile.getAbsolutePath());
		} else {
			dest.writeString("");
		}
		dest.writeString(mIcon);
		dest.writeInt(this.mState);
		dest.writeInt(this.mOldState);
		// Booleans are written as arrays, so the reading constructor must allocate arrays of the
		// same lengths, 1 here and 2 below.
		dest.writeBooleanArray(new boolean[]{this.mChecked});
		dest.writeString(this.mFileSize);
		dest.writeString(this.mModifiedTime);
		dest.writeBooleanArray(new boolean[]{this.mIsSdCard, "..".equals(getName())});
	}

	public FileItem() { }

	/**
	 * Lowercasing both names puts "apple" before "Banana".
	 */
	@Override
	public int compareTo(FileItem another) {
		String fileName = this.getName();
		if (fileName != null) {
			return fileName.toLowerCase().compareTo(another.getName().toLowerCase());
		} else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Reads in write order; an empty path leaves mFile null.
	 */
	private FileItem(Parcel in) {
		String path = in.readString();
		if (path != null && path.length() > 0) {
			mFile = new File(path);
		}
		this.mIcon = in.readString();
		this.mState = in.readInt();
		this.mOldState = in.readInt();
		boolean[] array = new boolean[1];
		in.readBooleanArray(array);
		this.mChecked = array[0];
		this.mFileSize = in.readString();
		this.mModifiedTime = in.readString();
		boolean[] flags = new boolean[2];
		in.readBooleanArray(flags);
		this.mIsSdCard = flags[0];
		this.mIsParentRow = flags[1];
	}

	public static final Creator<FileItem> CREATOR = new Creator<FileItem>() {
		@Override
		public FileItem createFromParcel(Parcel source) {
			return new FileItem(source);
		}

		@Override
		public FileItem[] newArray(int size) {
			return new FileItem[size];
		}
	};
}

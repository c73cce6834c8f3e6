/*
 * List item wrapping one File on disk, with a display state, a saved previous state, a checked
 * flag, an icon string and cached size and time text. setState changes the state; saveState copies
 * it aside and restoreState puts the copy back, giving one level of undo. Size and modified time
 * strings are built on first request and then reused. Items sort case-insensitively by display
 * name and can pass through a Parcel.
 */
package norvania.rarzip7ziptar.model;

import android.os.Parcel;
import android.os.Parcelable;

import norvania.rarzip7ziptar.BigDApp;
import norvania.rarzip7ziptar.R;
import norvania.rarzip7ziptar.utils.DateFormatter;
import norvania.rarzip7ziptar.utils.FileUtils;

import java.io.File;
import java.util.Date;

public class FileItem implements Parcelable, Comparable<FileItem>{
	/**
	 * Values for mState and mOldState; isCompressedFile treats EXTRACT_STATE in either slot as an
	 * archive.
	 */
	public static final int NORMAL_STATE = 0;
	public static final int EXTRACT_STATE = 1;
	public static final int SELECTED_STATE = 2;
	public static final int UNSELECTED_STATE = 3;
	private int mState = 0;
	private int mOldState = 0;
	private boolean mChecked = false;
	private File mFile;
	private String mFileSize;
	private String mModifiedTime;
	private boolean mIsSdCard =false;
	
	private String mIcon;
	
	public FileItem(){
		
	}
	
	public void setIsSdCard(boolean isSdCard){
		mIsSdCard = isSdCard;
	}
	
	/**
	 * Reads fields in the same order writeToParcel writes them. An empty path string marks a
	 * missing file and leaves mFile null. mIsSdCard is not parceled, so a restored item loses its
	 * SD card name prefix.
	 */
	private FileItem(Parcel in) {
		String path = in.readString();
		if(path != null && path.length()>0)
			mFile = new File(path);
		
        mIcon = in.readString();
        mState = in.readInt();
        mOldState = in.readInt();
        boolean[] tmp = new boolean[1];
        // The checked flag travels as a one-element boolean array, so the reader must pass an
        // array of length 1.
        in.readBooleanArray(tmp);
        mChecked = tmp[0];
        mFileSize = in.readString();
        mModifiedTime = in.readString();
        
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		if(mFile != null)
			dest.writeString(mFile.getAbsolutePath());
		else
			dest.writeString("");
		dest.writeString(mIcon);
		dest.writeInt(mState);
		dest.writeInt(mOldState);
		dest.writeBooleanArray(new boolean[]{mChecked});
		dest.writeString(mFileSize);
		dest.writeString(mModifiedTime);
	}
	
	public static final Parcelable.Creator<FileItem> CREATOR = new Parcelable.Creator<FileItem>() {
        public FileItem createFromParcel(Parcel in) {
            return new FileItem(in);
        }

        public FileItem[] newArray(int size) {
            return new FileItem[size];
        }
    };
    
    public void setChecked(boolean check){
    	mChecked = check;
    }
    
    public boolean isChecked(){
    	return mChecked;
    }
    
    public void setIcon(String icon){
    	mIcon = icon;
    }
    
    public void setFile(File file){
    	mFile = file;
    }
	
	public void setState(int state){
		mState = state;
	}
	
	/**
	 * Only one earlier state is kept; calling this twice overwrites the first saved value.
	 */
	public void saveState(){
		mOldState = mState;
	}
	
	public void restoreState(){
		mState = mOldState;
	}
	
	public int getState(){
		return mState;
	}
	
	public int getOldState(){
		return mOldState;
	}
	
	/**
	 * Example: a file named "Music" flagged as SD card gives "SDCard - Music".
	 */
	public String getName(){
		if(mFile != null){
			String name = mFile.getName();
			if(mIsSdCard)
				name = "SDCard - "+name;
			
			return name;
		}
		return "";
	}
	
	public File getFile()
	{
		return mFile;
	}
	
	public String getIcon()
	{
		return mIcon;
	}
	
	/**
	 * Counts entries for anything that is not a plain file. list returns null for a non-directory
	 * or on an I/O error, leaving the count at 0 and the text "0" plus the singular item string.
	 */
	public String getFileSize(){
		if(mFileSize == null || mFileSize.length() <1){
			if(mFile != null && mFile.isFile()){
				mFileSize = FileUtils.formatSize(mFile.length());
			}else{
				int count = 0;
				String[] files = mFile.list();
				if(files != null){
					count = files.length;
				}
				if(count<2){
					mFileSize = count+" "+BigDApp.getInstance().getString(R.string.item);
				}else{
					mFileSize = count+" "+BigDApp.getInstance().getString(R.string.items);
				}
			}
		}
		
		return mFileSize;
	}
	
	public String getModifiedTime(){
		if(mModifiedTime == null || mModifiedTime.length() <1){
			// The time text is cached after the first call, so later changes to the file's date
			// are not shown.
			mModifiedTime = DateFormatter.format(new Date(mFile.lastModified()));
		}
		
		return mModifiedTime;
	}
	
	public boolean isCompressedFile(){
		return mOldState == EXTRACT_STATE || mState == EXTRACT_STATE;
	}

	@Override
	public int compareTo(FileItem another) {
		String name = getName();
        if (name == null) {
            throw new IllegalArgumentException();
        }

        return name.toLowerCase().compareTo(
                another.getName().toLowerCase());
	}
}

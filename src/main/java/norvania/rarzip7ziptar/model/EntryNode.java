/*
 * Node of an in-memory tree of archive entries, where each node keeps its entry string, a link to
 * its parent and a list of children. File nodes carry real and packed sizes and a modified date;
 * directory nodes report the number of children instead. Display strings for size and time are
 * built on first request and cached in private fields. Nodes can pass through a Parcel together
 * with their parent chain and an optional cloud sync record.
 */
package norvania.rarzip7ziptar.model;

import android.os.Parcel;
import android.os.Parcelable;

import norvania.rarzip7ziptar.BigDApp;
import norvania.rarzip7ziptar.R;
import norvania.rarzip7ziptar.utils.DateFormatter;
import norvania.rarzip7ziptar.utils.FileUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EntryNode implements Parcelable{
	public boolean isFileEntry = false;
	private String sizeText;
	private String mModifiedTime;
	public String entry = null;
	public EntryNode parent = null;
	public List<EntryNode> childList = new ArrayList<EntryNode>();
	
	//cloud sync
	public SyncedFile tag;
	
	// For file entry
	public long realSize = 0;
	public long packedSize = 0;
	public long modifiedDate = 0;
	
	public EntryNode() {
		
	}
	
	public EntryNode(String _entry) {
		entry = _entry;
	}
	
	public EntryNode(String _entry, boolean _isFileEntry) {
		entry = _entry;
		isFileEntry = _isFileEntry;
	}
	
	/**
	 * Builds the text once and caches it: a file shows its formatted real size, a directory shows
	 * its child count. Example: three children give "3 " plus the plural items string, while 0 or
	 * 1 child uses the singular item string.
	 */
	public String getTextSize(){
		if(isFileEntry){
			// A file of size 0 is never formatted, so this returns null for it.
			if(sizeText == null && realSize > 0){
				sizeText = FileUtils.formatSize(realSize);
			}
		}else{
			// The directory count is taken on the first call only, so children added later do not
			// change the cached text.
			if(sizeText == null || sizeText.length() <1){
				int count = childList.size();
				if(count<2){
					sizeText = count+" "+BigDApp.getInstance().getString(R.string.item);
				}else{
					sizeText = count+" "+BigDApp.getInstance().getString(R.string.items);
				}
			}
		}
		
		return sizeText;
	}
	
	public String getModifiedTime(){
		if(mModifiedTime == null || mModifiedTime.length() <1){
			// A modifiedDate left at 0 formats as the epoch start.
			mModifiedTime = DateFormatter.format(new Date(modifiedDate));
		}
		
		return mModifiedTime;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Reads fields in the same order writeToParcel writes them. childList is not in the parcel, so
	 * a restored node has an empty child list, while its cached size text is carried over.
	 */
	private EntryNode(Parcel in) {
        isFileEntry = in.readByte() != 0;
        entry = in.readString();
        // The parent is parceled in full, which recursively carries its own parent chain up to the
        // root.
        parent = in.readParcelable(EntryNode.class.getClassLoader());
        realSize = in.readLong();
        packedSize = in.readLong();
        modifiedDate = in.readLong();
        sizeText = in.readString();
        mModifiedTime = in.readString();
        tag = in.readParcelable(SyncedFile.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (isFileEntry ? 1 : 0));
        dest.writeString(entry);
        dest.writeParcelable(parent, flags);
        dest.writeLong(realSize);
        dest.writeLong(packedSize);
        dest.writeLong(modifiedDate);
        dest.writeString(sizeText);
        dest.writeString(mModifiedTime);
        dest.writeParcelable(tag, flags);
    }

    public static final Creator<EntryNode> CREATOR = new Creator<EntryNode>() {
        @Override
        public EntryNode createFromParcel(Parcel in) {
            return new EntryNode(in);
        }

        @Override
        public EntryNode[] newArray(int size) {
            return new EntryNode[size];
        }
    };
}

/*
 * Cloud-synced file or folder record that adds name, parent id, type, size, key, iv and original
 * path to the base sync fields. isFolder tells folders from files by the type string. In a Parcel,
 * the base fields come first and the subclass fields follow in a fixed order shared by the reader
 * and writer.
 */
package norvania.rarzip7ziptar.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SyncedFile extends BaseSyncedInfo implements Parcelable {
    public static final String FOLDER_TYPE = "folder";
    public static final String ROOT_FOLDER = "/";

    public String name;
    public String parentId;
    public String type;
    public long size;
    public String key;
    public String iv;
    public String originalPath;

    public boolean isFolder(){
        // A null type counts as not a folder instead of throwing.
        return type != null && type.equals(FOLDER_TYPE);
    }

    public SyncedFile() {

    }

    /**
     * super reads the base fields first, then this reads its own in the order writeToParcel writes
     * them, which differs from the declaration order.
     */
    private SyncedFile(Parcel in) {
        super(in);
        originalPath = in.readString();
        parentId = in.readString();
        name = in.readString();
        type = in.readString();
        size = in.readLong();
        key = in.readString();
        iv = in.readString();

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base fields must be written first to match the super call in the Parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeString(originalPath);
        dest.writeString(parentId);
        dest.writeString(name);
        dest.writeString(type);
        dest.writeLong(size);
        dest.writeString(key);
        dest.writeString(iv);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns SyncedFile, so records come back from a Parcel as the subclass with its extra
     * fields.
     */
    public static final Creator<SyncedFile> CREATOR = new Creator<SyncedFile>() {
        @Override
        public SyncedFile createFromParcel(Parcel in) {
            return new SyncedFile(in);
        }

        @Override
        public SyncedFile[] newArray(int size) {
            return new SyncedFile[size];
        }
    };
}

/*
 * Describes one synced file or folder: its path, name, type, parent id, size, and a key and iv
 * string kept alongside. It is Parcelable. Its fields are written after the BaseSyncedInfo part
 * and read back in the same order.
 */
package com.belnorex.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SyncedFile extends BaseSyncedInfo implements Parcelable {
    /**
     * ROOT_FOLDER names the root path; FOLDER_TYPE is the type string that marks an entry as a
     * folder.
     */
    public static final String ROOT_FOLDER = "/";
    public static final String FOLDER_TYPE = "folder";

    public String originalPath;
    public String name;
    public String type;
    public String parentId;
    public long size;
    public String key;
    public String iv;

    public boolean isFolder() {
        // A null type counts as not a folder, and the check is case-sensitive, so only the exact
        // string "folder" matches.
        return type != null && type.equals(FOLDER_TYPE);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(this.originalPath);
        // parentId is written before name; the Parcel constructor reads in this same order, and
        // both must change together.
        dest.writeString(this.parentId);
        dest.writeString(this.name);
        dest.writeString(this.type);

        dest.writeLong(this.size);
        dest.writeString(this.key);
        dest.writeString(this.iv);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public SyncedFile() {
    }

    private SyncedFile(Parcel in) {
        // The base class reads its own fields first, matching the super.writeToParcel call that
        // starts the write side.
        super(in);
        this.originalPath = in.readString();
        this.parentId = in.readString();
        this.name = in.readString();
        this.type = in.readString();
        this.size = in.readLong();
        this.key = in.readString();
        this.iv = in.readString();
    }

    public static final Parcelable.Creator<SyncedFile> CREATOR = new Parcelable.Creator<SyncedFile>() {
        @Override
        public SyncedFile createFromParcel(Parcel source) {
            return new SyncedFile(source);
        }

        @Override
        public SyncedFile[] newArray(int size) {
            return new SyncedFile[size];
        }
    };
}

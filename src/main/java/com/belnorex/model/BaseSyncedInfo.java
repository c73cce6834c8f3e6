/*
 * Carries sync metadata for a record: id, status, timestamps, account, cloud file id, upload part,
 * tag, creator and modifier. It round-trips through a Parcel, and the trailing numbers on the
 * fields give the order writeToParcel writes them and the Parcel constructor reads them.
 */
package com.belnorex.model;

import android.os.Parcel;
import android.os.Parcelable;

public class BaseSyncedInfo implements Parcelable {
    /**
     * Status value that PasswordItem.checkAndSetUploadedStatus compares each row's status against.
     */
    static final public String STATUS_UPLOADED = "uploaded";
    public long id;//1
    public String status;//2
    public long lastModified;//3
    public long createdTime;//4
    public String textId;//5
    public String account;//6
    public String cloudFileId;//7;
    public String uploadingPart;//8
    public String tag;//9
    /**
     * Private with no accessor in this class, so only the parcel round trip sets or reads these
     * two fields.
     */
    private String createdBy;//10
    private String modifiedBy;//11

    public BaseSyncedInfo(){

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.status);
        dest.writeLong(this.lastModified);
        dest.writeLong(this.createdTime);
        dest.writeString(this.textId);
        dest.writeString(this.account);
        dest.writeString(this.cloudFileId);
        dest.writeString(this.uploadingPart);
        dest.writeString(this.tag);
        dest.writeString(this.createdBy);
        dest.writeString(this.modifiedBy);
    }

    /**
     * Reads in the order of the numbered field comments; a field added to one side must be added
     * at the same position on the other.
     */
    protected BaseSyncedInfo(Parcel in) {
        this.id = in.readLong();
        this.status = in.readString();
        this.lastModified = in.readLong();
        this.createdTime = in.readLong();
        this.textId = in.readString();
        this.account = in.readString();
        this.cloudFileId = in.readString();
        this.uploadingPart = in.readString();
        this.tag = in.readString();
        this.createdBy = in.readString();
        this.modifiedBy = in.readString();
    }

    public static final Creator<BaseSyncedInfo> CREATOR = new Creator<BaseSyncedInfo>() {
        @Override
        public BaseSyncedInfo createFromParcel(Parcel source) {
            return new BaseSyncedInfo(source);
        }

        @Override
        public BaseSyncedInfo[] newArray(int size) {
            return new BaseSyncedInfo[size];
        }
    };
}

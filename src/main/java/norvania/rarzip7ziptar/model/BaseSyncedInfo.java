/*
 * Base record for items kept in sync with a cloud account, holding ids, status, times, account,
 * cloud file id, upload part and a tag. It can be sent through an Android Parcel: writeToParcel
 * writes the nine fields in one fixed order and the Parcel constructor reads them back in that
 * same order. Subclasses extend the parcel by calling these first and then adding their own
 * fields.
 */
package norvania.rarzip7ziptar.model;

import android.os.Parcel;
import android.os.Parcelable;

public class BaseSyncedInfo implements Parcelable {
    public long id;
    public String status;
    public long lastModified;
    public long createdTime;
    public String textId;
    public String account;
    public String cloudFileId;
    public String uploadingPart;
    public String tag;

    public BaseSyncedInfo() {

    }

    /**
     * Must read fields in exactly the order writeToParcel writes them (long, string, long, long,
     * then five strings); any change on one side without the other shifts every later value.
     */
    protected BaseSyncedInfo(Parcel in) {
        id = in.readLong();
        status = in.readString();
        lastModified = in.readLong();
        createdTime = in.readLong();
        textId = in.readString();
        account = in.readString();
        cloudFileId = in.readString();
        uploadingPart = in.readString();
        tag = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(status);
        dest.writeLong(lastModified);
        dest.writeLong(createdTime);
        dest.writeString(textId);
        dest.writeString(account);
        dest.writeString(cloudFileId);
        dest.writeString(uploadingPart);
        dest.writeString(tag);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds a plain BaseSyncedInfo; a subclass needs its own CREATOR to come back as the
     * subclass type.
     */
    public static final Creator<BaseSyncedInfo> CREATOR = new Creator<BaseSyncedInfo>() {
        @Override
        public BaseSyncedInfo createFromParcel(Parcel in) {
            return new BaseSyncedInfo(in);
        }

        @Override
        public BaseSyncedInfo[] newArray(int size) {
            return new BaseSyncedInfo[size];
        }
    };
}

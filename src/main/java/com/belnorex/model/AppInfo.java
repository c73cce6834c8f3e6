/*
 * Holds one app's display name, package name, version name and code, an icon string and a uid, and
 * passes them between Android components as a Parcel. writeToParcel and the Parcel constructor
 * must keep the same field order, and CREATOR rebuilds instances through that constructor.
 */
package com.belnorex.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AppInfo implements Parcelable {
	public String appName = null;
	public String packName = null;
	public String versionName = null;
	public int versionCode = 0;
	public String icon = null;
	public int uid;

	public AppInfo() { }

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(appName);
		parcel.writeString(packName);
		parcel.writeString(versionName);
		parcel.writeInt(versionCode);
		parcel.writeString(icon);
		parcel.writeInt(uid);
	}

	/**
	 * This constructor leaves uid at its default of 0.
	 */
	public AppInfo(String appName, String packName, String versionName, int versionCode, String icon) {
		this.appName = appName;
		this.packName = packName;
		this.versionName = versionName;
		this.versionCode = versionCode;
		this.icon = icon;
	}

	public AppInfo(String appName, String packName, String versionName, int versionCode, String icon, int uid) {
		this.appName = appName;
		this.packName = packName;
		this.versionName = versionName;
		this.versionCode = versionCode;
		this.icon = icon;
		this.uid = uid;
	}

	/**
	 * Reads fields in the exact order writeToParcel writes them; reordering either side shifts
	 * every later value.
	 */
	protected AppInfo(Parcel in) {
		appName = in.readString();
		packName = in.readString();
		versionName = in.readString();
		versionCode = in.readInt();
		icon = in.readString();
		uid = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<AppInfo> CREATOR = new Parcelable.Creator<AppInfo>() {
		@Override
		public AppInfo createFromParcel(Parcel source) {
			return new AppInfo(source);
		}

		@Override
		public AppInfo[] newArray(int size) {
			return new AppInfo[size];
		}
	};
}

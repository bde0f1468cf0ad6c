package com.elnenex.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Only name, iconUrl, size, packageName, filterStatus, installed, isX8Version and filePath cross a
 * Parcel. task and serverInfo are null after unparceling.
 */
public class X8DataModel$AppDataModel implements Parcelable {

	public static final Parcelable.Creator CREATOR = new AppDataModelCreator();

	public String packageName;
	public String name;
	public String iconUrl;
	public long size;
	public String filePath;

	public X8DataModel$AppTaskModel task;
	public AppDetail2 serverInfo;
	public boolean installed;
	public boolean isX8Version;

	/** 1 supported, -1 unsupported, 0 unknown */
	public int filterStatus;

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Each nullable string is preceded by a 1 or 0 presence flag. The write order must match the
	 * Parcel constructor exactly.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		if (name == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			dest.writeString(name);
		}
		if (iconUrl == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			dest.writeString(iconUrl);
		}
		dest.writeLong(size);
		if (packageName == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			dest.writeString(packageName);
		}
		dest.writeInt(filterStatus);
		dest.writeInt(installed ? 1 : 0);
		dest.writeInt(isX8Version ? 1 : 0);
		if (filePath == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			dest.writeString(filePath);
		}
	}

	public X8DataModel$AppDataModel(Parcel in) {
		if (in.readInt() == 1) {
			name = in.readString();
		}
		if (in.readInt() == 1) {
			iconUrl = in.readString();
		}
		size = in.readLong();
		if (in.readInt() == 1) {
			packageName = in.readString();
		}
		filterStatus = in.readInt();
		installed = in.readInt() == 1;
		isX8Version = in.readInt() == 1;
		if (in.readInt() == 1) {
			filePath = in.readString();
		}
	}

	public static X8DataModel$AppDataModel create() {
		return new X8DataModel$AppDataModel();
	}

	private X8DataModel$AppDataModel() {
	}

}

package com.elnenex.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * TASK_TYPE values are stored in the task_type column, so existing values must not change.
 */
public class X8DataModel$AppTaskModel implements Parcelable {
	
	public static final int TASK_TYPE_DOWNLOAD = 1;
	public static final int TASK_TYPE_INJECT = 2;

	public static final Parcelable.Creator CREATOR = new AppTaskModelCreator();

	public int type;
	public String appName;
	public String appIcon;
	public long appSize;
	public String appPkg;
	public String appUrl;
	public String appPath;
	public int taskId;
	public int status;
	public int progress;
	public int errorCode;
	/**
	 * reserved is never written to a Parcel or the database.
	 */
	public int reserved;
	public Throwable exception;

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Nullable fields are preceded by a 1 or 0 presence flag. The exception is written with
	 * writeSerializable. The write order must match the Parcel constructor exactly.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type);
		if (appName == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			dest.writeString(appName);
		}
		if (appIcon == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			dest.writeString(appIcon);
		}
		dest.writeLong(appSize);
		if (appPkg == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			dest.writeString(appPkg);
		}
		if (appUrl == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			dest.writeString(appUrl);
		}
		if (appPath == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			dest.writeString(appPath);
		}
		dest.writeInt(taskId);
		dest.writeInt(status);
		dest.writeInt(progress);
		dest.writeInt(errorCode);
		if (exception == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			dest.writeSerializable(exception);
		}
	}
	
	public X8DataModel$AppTaskModel(Parcel in) {
		type = in.readInt();
		if (in.readInt() == 1) {
			appName = in.readString();
		}
		if (in.readInt() == 1) {
			appIcon = in.readString();
		}
		appSize = in.readLong();
		if (in.readInt() == 1) {
			appPkg = in.readString();
		}
		if (in.readInt() == 1) {
			appUrl = in.readString();
		}
		if (in.readInt() == 1) {
			appPath = in.readString();
		}
		taskId = in.readInt();
		status = in.readInt();
		progress = in.readInt();
		errorCode = in.readInt();
		if (in.readInt() == 1) {
			exception = (Throwable) in.readSerializable();
		}
	}
	
	X8DataModel$AppTaskModel() {
	}

}

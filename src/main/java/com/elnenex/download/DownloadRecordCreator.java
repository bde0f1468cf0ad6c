/*
 * Rebuilds a DownloadRecord from an Android Parcel by reading its fields in one fixed sequence,
 * and supplies typed arrays for the Parcelable.Creator contract.
 */
package com.elnenex.download;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 序列化类
 *
 */
final class DownloadRecordCreator implements Parcelable.Creator {

     /**
      * A Parcel carries no field names, so each read must come in the same order and type as the
      * field was written. Adding, removing or reordering a read shifts every field after it.
      */
     public final DownloadRecord createFromParcel(Parcel dr) {
          DownloadRecord record = new DownloadRecord();
          record.gameId = dr.readInt();
          record.id = dr.readInt();
          record.pkgName = dr.readString();
          record.appName = dr.readString();
          record.versionName = dr.readString();
          record.versionCode = dr.readInt();
          record.appUrl = dr.readString();
          record.appDestPath = dr.readString();
          record.appIconUrl = dr.readString();
          record.appIconDestPath = dr.readString();
          record.signature = dr.readString();
          record.gameType = dr.readInt();
          record.category = dr.readString();
          record.downloadedBytes = dr.readLong();
          record.fileLength = dr.readLong();
          record.downloadState = dr.readInt();
          record.errorState = dr.readInt();
          record.timestamp = dr.readLong();
          record.versionUpdateDesc = dr.readString();
          // The boolean travels as a byte: only 1 gives true, and any other value gives false.
          record.isInstalled = dr.readByte() == 1;
          record.isInstalledDesc = dr.readString();
          record.type = dr.readInt();
          record.chId = dr.readString();
          record.isDefaultCh = dr.readInt();
          record.oldGameId = dr.readInt();
          record.headMd5 = dr.readString();
          record.tailCrc = dr.readString();
          record.hashSize = dr.readInt();
          return record;
     }

     /**
      * Returns an array of nulls of the requested size, as Parcelable.Creator expects.
      */
     public final DownloadRecord[] newArray(int size) {
          return new DownloadRecord[size];
     }
}

/*
 * Parcelable record of one app download: game and package identity, download and icon URLs and
 * paths, progress counters, state codes and hash check values. writeToParcel writes fields in a
 * fixed order, and CREATOR, a DownloadRecordCreator, has to read them back in that same order.
 */
package com.elnenex.download;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 下载记录
 *
 */
public class DownloadRecord implements Parcelable {
    public int gameId;//游戏 id
    public int id;
    public String pkgName; //包名
    public String appName; //游戏名
    public String versionName; //显示的版本名
    public int versionCode; //版本号

    public String appUrl; //下载地址
    public String appDestPath; //文件路径

    public String appIconUrl; //icon 地址
    public String appIconDestPath; //icon路径

    public String signature; //签名
    public int gameType;
    public String category;
    public long downloadedBytes;    //   已下载字节
    public long fileLength;            //   文件总大小
    public int downloadState;        //   下载状态
    public int errorState;            //  错误状态
    public long timestamp;            //  时间戳
    public String versionUpdateDesc;        //  版本更新介绍
    public boolean isInstalled;        //   是否安装
    public String isInstalledDesc;          // 是否安装描述
    public long downloadSpeed = 0;    // 下载速度
    public int type;
    public String chId;        //   下载渠道
    public int oldGameId;
    /**
     * Default to empty strings, so an unset value is written as "" rather than null.
     */
    public String headMd5 = "";
    public String tailCrc = "";
    public int hashSize = 10;
    public int isDefaultCh = 0;
    public boolean isDownSuccess = false;


    public DownloadRecord() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(gameId);
        dest.writeInt(id);
        dest.writeString(pkgName);
        dest.writeString(appName);
        dest.writeString(versionName);
        dest.writeInt(versionCode);

        dest.writeString(appUrl);
        dest.writeString(appDestPath);

        dest.writeString(appIconUrl);
        dest.writeString(appIconDestPath);

        dest.writeString(signature);
        dest.writeInt(gameType);
        dest.writeString(category);

        dest.writeLong(downloadedBytes);
        dest.writeLong(fileLength);
        dest.writeInt(downloadState);
        dest.writeInt(errorState);
        dest.writeLong(timestamp);
        dest.writeString(versionUpdateDesc);
        dest.writeByte((byte) (isInstalled ? 1 : 0));
        dest.writeString(isInstalledDesc);
        dest.writeInt(type);
        dest.writeString(chId);
        dest.writeInt(isDefaultCh);
        dest.writeInt(oldGameId);
        dest.writeString(headMd5);
        dest.writeString(tailCrc);
        dest.writeInt(hashSize);
    }

    @Override
    public String toString() {
        return "DownloadRecord [gameId=" + gameId + ", id=" + id
                + ", pkgName=" + pkgName + ", appName=" + appName
                + ", versionName=" + versionName + ", versionCode="
                + versionCode + ", appUrl=" + appUrl + ", appDestPath="
                + appDestPath + ", appIconUrl=" + appIconUrl
                + ", appIconDestPath=" + appIconDestPath + ", signature="
                + signature + ", gameType=" + gameType + ", category="
                + category + ", downloadedBytes=" + downloadedBytes
                + ", fileLength=" + fileLength + ", downloadState="
                + downloadState + ", errorState=" + errorState + ", timestamp="
                + timestamp + ", versionUpdateDesc=" + versionUpdateDesc
                + ", isInstalled=" + isInstalled + ", isInstalledDesc="
                + isInstalledDesc + ", downloadSpeed=" + downloadSpeed
                + ", type=" + type + ", chId=" + chId + ", oldGameId=" + oldGameId + ", headMd5=" + headMd5 + ", tailCrc=" + tailCrc + ", hashSize=" + hashSize + ", isDefaultCh=" + isDefaultCh + ", isDownSuccess=" + isDownSuccess + "]";
    }

    /**
     * Android looks up this static field by the name CREATOR to rebuild instances from a parcel.
     */
    public static final Creator<DownloadRecord> CREATOR = new DownloadRecordCreator();
}

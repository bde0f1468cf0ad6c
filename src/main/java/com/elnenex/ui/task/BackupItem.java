/*
 * Holds one scanned backup APK's display data plus the fields passed on when it is opened.
 */
package com.elnenex.ui.task;

import android.graphics.drawable.Drawable;

final class BackupItem {
    public String apkPath;
    public String versionText;
    public String appName;
    public Drawable icon;
    public long apkSize;
    public String packageName;
    public String iconPath;

    BackupItem() {
    }
}

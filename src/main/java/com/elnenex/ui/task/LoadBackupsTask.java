/*
 * Runs on a worker thread to scan x8zs/extracted_apk on external storage for APK files and turn
 * each parseable one into a BackupItem with label, version and size text and icon. Icons that are
 * bitmaps are also written as PNGs under x8zs/app_icon so the open flow can refer to them by path.
 * The finished list is posted to the main looper as an UpdateBackupListTask, which swaps it into
 * the fragment.
 */
package com.elnenex.ui.task;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.elnenex.R;
import com.elnenex.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

final class LoadBackupsTask implements Runnable {
    final BackupFragment fragment;

    LoadBackupsTask(BackupFragment fragment) {
        this.fragment = fragment;
    }

    public final void run() {
        Context context = this.fragment.getContext();
        // Without a context the fragment is detached, so the scan is skipped and no update is
        // posted.
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            File dir = new File(new File(Environment.getExternalStorageDirectory(), "x8zs"), "extracted_apk");
            // listFiles gives null when the directory is missing or unreadable, which ends in an
            // empty list being posted.
            File[] files = dir.listFiles(new ApkFileFilter(this));
            List backups = new ArrayList();
            if (files != null) {
                for (File file : files) {
                    // Files that cannot be parsed as a package give null and are skipped.
                    PackageInfo pi = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                    if (pi != null) {
                        ApplicationInfo ai = pi.applicationInfo;
                        // Point the info at the archive so label and icon can be loaded from it
                        ai.sourceDir = file.getAbsolutePath();
                        ai.publicSourceDir = file.getAbsolutePath();
                        String appName = pm.getApplicationLabel(ai).toString();
                        String versionText = context.getString(R.string.app_version, pi.versionName);
                        // Version text and size text are joined with one space into the row's
                        // single description line.
                        versionText = versionText + " " + context.getString(R.string.app_size, AppUtils.formatSize(file.length()));
                        Drawable drawable = pm.getApplicationIcon(ai);
                        String iconPath = null;
                        if (drawable instanceof BitmapDrawable) {
                            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                            // Named by package, so two backups of one package write to the same
                            // icon file, the later one overwriting.
                            File iconFile = new File(Environment.getExternalStorageDirectory(), "x8zs/app_icon/" + pi.packageName + ".png");
                            if (!iconFile.getParentFile().exists()) {
                                iconFile.getParentFile().mkdirs();
                            }

                            AppUtils.saveBitmap(iconFile, bitmap);
                            iconPath = iconFile.getAbsolutePath();
                        }

                        BackupItem item = new BackupItem();
                        item.appName = appName;
                        item.apkPath = file.getAbsolutePath();
                        item.versionText = versionText;
                        item.icon = drawable;
                        item.apkSize = file.length();
                        item.packageName = pi.packageName;
                        item.iconPath = iconPath;
                        backups.add(item);
                    }
                }
            }

            (new Handler(Looper.getMainLooper())).post(new UpdateBackupListTask(this, backups));
        }

    }
}

/*
 * Answers two questions for downloads: whether a running byte count has reached a reporting
 * threshold, and whether the filesystem holding a path has room for a given number of bytes. The
 * space check turns a file path into its directory and asks StatFs, and it lets the download go
 * ahead when the free space cannot be read.
 */
package com.elnenex.download;

import android.os.Build;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

public final class DiskSpaceChecker {
    public static long reportThreshold = 10485760L;
    private long accumulatedBytes;

    /**
     * The check comes before the add. With 4 MiB per call, calls one to three raise the sum to 12
     * MiB and return false. The fourth call sees the sum past the 10 MiB threshold, resets it to
     * zero and returns true without adding its own bytes.
     */
    public final boolean accumulate(long bytesToAdd) {
        if (this.accumulatedBytes >= reportThreshold) {
            this.accumulatedBytes = 0L;
            return true;
        } else {
            this.accumulatedBytes += bytesToAdd;
            return false;
        }
    }

    public final boolean hasEnoughSpace(String filePath, long requiredSpace) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        } else if (requiredSpace <= 0L) {
            return true;
        } else {
            File fileRef = new File(filePath);
            File checkFile;
            // A path that is not an existing directory, including a file not yet created, is
            // checked through its parent directory.
            if (!fileRef.isDirectory()) {
                checkFile = fileRef.getParentFile();
            } else {
                checkFile = fileRef;
            }

            return this.hasEnoughSpaceAt(checkFile, requiredSpace);
        }
    }

    private synchronized boolean hasEnoughSpaceAt(File dir, long requiredSpace) {
        long available = getAvailableBytes(dir);
        // A size of -1 means StatFs failed, and it counts as enough space.
        if (available != -1L && available < requiredSpace) {
            Log.e("StorageManager", "Download#not enough free space in the filesystem rooted at: " + dir);
            return false;
        } else {
            return true;
        }
    }

    private static long getAvailableBytes(File file) {
        long availableBytes;
        try {
            StatFs statFs = new StatFs(file.getAbsolutePath());
            long availableBlocks;
            long blockSize;
            // Free bytes are available blocks times block size. The long getters exist from API
            // 18, and older releases use the int ones.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                availableBlocks = statFs.getAvailableBlocksLong();
                blockSize = statFs.getBlockSizeLong();
            } else {
                availableBlocks = (long)statFs.getAvailableBlocks();
                blockSize = (long)statFs.getBlockSize();
            }

            availableBytes = blockSize * availableBlocks;
        } catch (Exception e) {
            Log.e("StorageManager", e.getLocalizedMessage());
            availableBytes = -1L;
        }

        return availableBytes;
    }
}

/*
 * Holds the resume state of one download (file size, url, reached offset, outstanding byte ranges
 * and optional verification data) and stores it in a small binary file opened read-write.
 * Instances come only from create, which first deletes an existing file, or open, which needs the
 * file to exist; both return null when the file cannot be opened. State is then filled by
 * readFromFile, by loadFromDb from a SQLite row's JSON snapshot, or by recoverFromOldCfg from an
 * older fixed layout, and saved by writeToFile; close releases the handle.
 */
package com.elnenex.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elnenex.app.X8Application;
import com.elnenex.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.LongBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadConfig {
    /**
     * Format version; reset sets 0x2711, which is 10001, the lowest value readFromFile accepts.
     */
    public int version;
    public long fileSize;
    public String url;
    public long createTime;
    public long duration;
    /**
     * Offset the download has reached; getDownloadedBytes subtracts the sizes of the ranges in
     * segments from it.
     */
    public long lastOffset;
    /**
     * Outstanding byte ranges, each stored in the file as two longs, start then end.
     */
    public List<ByteRange> segments = new ArrayList<>();
    public VerifyInfo verifyInfo;
    private String filePath = null;
    /**
     * Handle on filePath; null until openFile succeeds and again after close, and writeToFile
     * refuses to run while it is null.
     */
    private RandomAccessFile file = null;

    private DownloadConfig(String filePath) {
        reset();
        this.filePath = filePath;
    }

    public String toString() {
        return "[download cfg]" + " version=" + version + ", filesize=" + fileSize + ", url=" + url + ", createTime=" + createTime
                + ", duration=" + duration + ", downloadBytes=" + getDownloadedBytes() + ", lastOffset=" + lastOffset + ", segments=" + segments;
    }

    /**
     * Opens the file only once; it returns true when a handle is already open, and false when
     * there is no path or the open throws. Mode "rw" creates a missing file.
     */
    private boolean openFile() {
        if (file == null) {
            if (filePath != null) {
                try {
                    File f = new File(filePath);
                    file = new RandomAccessFile(f, "rw");
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Restores every field to its default, so a failed parse in readFromFile leaves no mix of old
     * and new values.
     */
    private synchronized void reset() {
        version = 0x2711;
        fileSize = 0;
        url = null;
        createTime = System.currentTimeMillis();
        duration = 0;
        lastOffset = 0;
        segments.clear();
        verifyInfo = null;
    }

    public final synchronized void close() {
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Cleared even when close throws, so a later writeToFile returns false instead of using a
        // closed handle.
        file = null;
    }

    //查询数据库
    public final synchronized boolean loadFromDb(String url) {
        boolean ret = false;
        SQLiteDatabase db = null;
        try {
            if (X8Application.getInstance().getDatabasePath("downloads.db").exists()) {
                db = X8Application.getInstance().openOrCreateDatabase("downloads.db", Context.MODE_PRIVATE, null);
            }
            if (db == null) {
                return false;
            }
            Cursor c = db.rawQuery("SELECT last_snapshot FROM downloads WHERE uri=?1;", new String[]{url});

            try {
                if (c.moveToFirst()) {
                    this.url = url;
                    String snapshotStr = c.getString(0);
                    JSONObject snapshot = new JSONObject(snapshotStr);
                    this.lastOffset = snapshot.optLong("lastOffset", 0);
                    this.fileSize = snapshot.optLong("fileLength", 0);
                    JSONArray segments = snapshot.optJSONArray("lostSegments");
                    if (segments != null && segments.length() > 0) {
                        for (int i = 0; i < segments.length(); i++) {
                            // An entry that is not a JSON object throws here, and the catch below
                            // returns false while keeping any ranges already added.
                            JSONObject obj = (JSONObject) segments.opt(i);
                            if (obj != null) {
                                ByteRange range = ByteRange.fromJson(obj);
                                if (range != null) {
                                    this.segments.add(range);
                                }
                            }
                        }
                        ret = true;
                    }
                }
            } catch (Exception e) {
                ret = false;
            } finally {
                c.close();
            }
            db.close();
        } catch (Exception e) {
            if (db != null) {
                db.close();
            }
        }
        return ret;
    }

    /**
     * Reads an older layout of at most 72 bytes as big-endian longs: byte 7 is the range count (at
     * most 3), bytes 0 and 1 the duration, long 1 the file size, long 2 the last offset, and longs
     * 3 onward start and end pairs. Three ranges end at long 8, the last eight of the 72 bytes.
     */
    public final synchronized boolean recoverFromOldCfg(String cfgName) {
        boolean ret = false;
        FileChannel ch = null;
        File cfgFile = new File(cfgName);
        if (!cfgFile.exists() || cfgFile.length() > 72) {
            return false;
        }
        try {
            ch = new RandomAccessFile(cfgFile, "rw").getChannel();
            // A read past the end of the mapped file throws, and the method returns false.
            LongBuffer elems = ch.map(FileChannel.MapMode.READ_ONLY, 0, ch.size()).asLongBuffer();
            ByteBuffer header = ch.map(FileChannel.MapMode.READ_ONLY, 0, 8);
            int threadCount = header.get(7) & 0xFF;
            if (threadCount > 3) {
                throw new Exception("tryRecoverFromOldCfg error: threadCount=" + threadCount);
            }
            // Duration is the unsigned 16-bit value of bytes 0 and 1: bytes 0x01 and 0x2C give
            // 300.
            int duration = header.get(0) << 8 & 0xFF00 | header.get(1) & 0xFF;
            long filesize = elems.get(1);
            long lastOffset = elems.get(2);
            this.createTime = System.currentTimeMillis();
            this.fileSize = filesize;
            this.lastOffset = lastOffset;
            this.duration = duration;

            for (int i = 0; i < threadCount; i++) {
                long start = elems.get(3 + 2 * i);
                long end = elems.get(4 + 2 * i);

                // A range ending past fileSize rejects the file, but fields and ranges set before
                // it stay in place.
                if (end > this.fileSize) {
                    throw new Exception("tryRecoverFromOldCfg error: segment end=" + end + ", filesize=" + this.fileSize);
                } else {
                    // Ranges longer than 0x40000 (262144) bytes are split into pieces of that
                    // size: 0 to 600000 becomes 0–262144, 262144–524288 and 524288–600000.
                    if (end - start > 0x40000L) {
                        do {
                            long e = start + 0x40000L;
                            if (e > end) {
                                e = end;
                            }
                            segments.add(new ByteRange(start, e));
                            start = e;
                        } while (end > start);
                    } else {
                        segments.add(new ByteRange(start, end));
                    }
                }
            }
            ret = true;
        } catch (Exception ex) {
            return false;
        } finally {
            AppUtils.closeQuietly(ch);
        }
        return ret;
    }

    /**
     * Deletes a regular file at cfgPath so the config starts empty; when a directory sits there,
     * or deletion fails, null is returned.
     */
    public static DownloadConfig create(String cfgPath) {
        File cfg = new File(cfgPath);
        if (cfg.exists() && cfg.isFile()) {
            cfg.delete();
        }
        if (!cfg.exists()) {
            DownloadConfig c = new DownloadConfig(cfgPath);
            if (c.openFile()) {
                return c;
            }
        }
        return null;
    }

    /**
     * Only checks that the file exists and opens it; readFromFile must be called afterwards to
     * load the state.
     */
    public static DownloadConfig open(String cfgPath) {
        File cfg = new File(cfgPath);
        if (cfg.exists()) {
            DownloadConfig c = new DownloadConfig(cfgPath);
            if (c.openFile()) {
                return c;
            }
        }
        return null;
    }

    /**
     * Layout: magic int, body length int, then the body that writeToFile builds. Files of 24 bytes
     * or fewer, or over 65536, are rejected, as are a wrong magic, a length outside 1 to 65535, a
     * short read or a version below 10001. Only an exception, such as a body shorter than its
     * fields, triggers reset.
     */
    public final synchronized boolean readFromFile() {

        if (file != null) {
            try {
                if (file.length() <= 24 || file.length() > 65536) {
                    return false;
                }

                file.seek(0);
                int magic = file.readInt();
                int len = file.readInt();
                if (magic == 0x87654321 && len > 0 && len < 65536) {
                    byte[] ba = new byte[len];
                    if (file.read(ba) == len) {
                        ByteBuffer buf = ByteBuffer.wrap(ba);
                        this.version = buf.getInt();
                        if (this.version < 10001) {
                            return false;
                        }
                        this.fileSize = buf.getLong();
                        // Text is decoded with the platform default charset, matching getBytes in
                        // writeToFile.
                        ba = new byte[buf.getInt()];
                        buf.get(ba);
                        this.url = new String(ba);
                        this.createTime = buf.getLong();
                        this.duration = buf.getLong();
                        this.lastOffset = buf.getLong();

                        int count = buf.getInt();
                        this.segments.clear();
                        for (int i = 0; i < count; i++) {
                            this.segments.add(new ByteRange(buf.getLong(), buf.getLong()));
                        }

                        // One flag byte; nonzero means the verification fields follow.
                        boolean hasVerify = buf.get() != 0;
                        if (hasVerify) {
                            if (this.verifyInfo == null) {
                                this.verifyInfo = new VerifyInfo();
                            }
                            ba = new byte[buf.getInt()];
                            buf.get(ba);
                            this.verifyInfo.headMd5 = new String(ba);
                            ba = new byte[buf.getInt()];
                            buf.get(ba);
                            this.verifyInfo.tailCrc = new String(ba);
                            this.verifyInfo.headSize = buf.getInt();
                            this.verifyInfo.tailSize = buf.getInt();
                        }
                        return true;
                    }
                }
            } catch (Exception e) {
                reset();
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Fails with false when the file is not open or any step throws, including a null url. It
     * writes the whole record from offset 0 and then forces it to storage.
     */
    public final synchronized boolean writeToFile() {
        if (file == null) {
            return false;
        }
        try {
            // Body size: version 4, fileSize 8, url length 4 plus the url, then createTime,
            // duration and lastOffset at 8 each, count 4, 16 per segment, and a flag of 1. A
            // 20-byte url with 2 segments gives 97. The url's length counts its encoded bytes.
            byte[] urlBytes = url.getBytes();
            int bufSize = 4 + 8 + 4 + urlBytes.length + 8 + 8 + 8 + 4 + segments.size() * 8 * 2 + 1;
            if (verifyInfo != null) {
                // Only the two strings and the head and tail sizes are stored; VerifyInfo's
                // length, type and count are not written.
                bufSize += 4 /*headMd5.length*/ + verifyInfo.headMd5.length()
                        + 4 /*tailCrc.length*/ + verifyInfo.tailCrc.length()
                        + 4 /*headSize*/
                        + 4 /*tailSize*/;
            }
            // Eight more bytes hold the magic and body length, so the 97-byte example body takes
            // 105 bytes in all.
            ByteBuffer buf = ByteBuffer.allocate(4 + 4 + bufSize);
            buf.putInt(0x87654321);
            buf.putInt(bufSize);
            buf.putInt(version);
            buf.putLong(fileSize);
            buf.putInt(urlBytes.length);
            buf.put(urlBytes);
            buf.putLong(createTime);
            buf.putLong(duration);
            buf.putLong(lastOffset);
            buf.putInt(segments.size());
            for (ByteRange r : segments) {
                buf.putLong(r.start);
                buf.putLong(r.end);
            }
            if (verifyInfo == null) {
                buf.put((byte) 0);
            } else {
                buf.put((byte) 1);
                buf.putInt(verifyInfo.headMd5.length());
                buf.put(verifyInfo.headMd5.getBytes());
                buf.putInt(verifyInfo.tailCrc.length());
                buf.put(verifyInfo.tailCrc.getBytes());
                buf.putInt(verifyInfo.headSize);
                buf.putInt(verifyInfo.tailSize);
            }
            // Evaluated only when assertions are enabled.
            assert buf.remaining() == 0;
            // Setting the length to the bytes written trims leftovers from a longer earlier
            // record.
            file.setLength(buf.position());
            file.seek(0);
            file.write(buf.array());

            // Forces the content to storage but not the file metadata.
            file.getChannel().force(false);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns lastOffset minus the outstanding range sizes, floored at 0: lastOffset 1000 with
     * ranges 100–300 and 500–600 gives 700.
     */
    private long getDownloadedBytes() {
        if (this.lastOffset > 0) {
            long s = this.lastOffset;
            for (int i = 0; i < this.segments.size(); i++) {
                ByteRange r = segments.get(i);
                s -= r.end - r.start;
            }
            if (s <= 0) {
                s = 0;
            }
            return s;
        } else {
            return 0;
        }
    }
}

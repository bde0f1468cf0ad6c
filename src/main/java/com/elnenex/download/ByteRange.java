/*
 * Holds one half-open byte range [start, end) plus the slot index it is assigned to. fromJson
 * reads only "start" and "end" and leaves index at 0.
 */
package com.elnenex.download;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 存放每个分段的信息
 *
 */
public final class ByteRange {

    /** 断点信息列表中的所在的位置 */
    public int index;
    /** 断点起始下载位置 */
    public long start;
    /** 断点结束下载位置 */
    public long end;

    /**
     * 构造
     */
    public ByteRange(long start, long end) {
        this.start = start;
        this.end = end;
    }

    /**
     * 构造
     */
    public ByteRange(long start, long end, int index) {
        this.start = start;
        this.end = end;
        this.index = index;
    }

    /**
     * 内容JSon得到每段信息
     * 
     * @return null表示解析失败
     */
    public static ByteRange fromJson(JSONObject obj) {
        if (obj == null) {
            return null;
        }

        ByteRange range = new ByteRange(0, 0);
        try {
            range.start = obj.getLong("start");
            range.end = obj.getLong("end");
        } catch (JSONException e) {
            // A missing or non-numeric key returns null rather than a half-filled range.
            return null;
        }
        return range;
    }

    /** 返回段的大小 [start, end) **/
    public final long length() {
        // No clamping happens here: [100, 250) gives 150, and a range with end below start gives a
        // negative length.
        return end - start;
    }

    public final String toString() {
        return "[" + start + ", " + end + ")";
    }

}

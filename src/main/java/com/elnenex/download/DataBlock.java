/*
 * Pairs a fixed 65536-byte buffer with a half-open range [start, end). setRange clamps the range
 * so length is never negative.
 */
package com.elnenex.download;

public final class DataBlock {

    public byte data[];
    public long start = 0;
    public long end = 0;

    DataBlock() {
        if (end < start) {
            end = start;
        }
        data = new byte[65536];
    }

    public final long length() {
        return end - start;
    }

    public final void setRange(long s, long e) {
        // For example, setRange(10, 5) stores [10, 10), whose length is 0.
        if (e < s) {
            e = s;
        }
        start = s;
        end = e;
    }

    public final String toString() {
        return "[" + start + ", " + end + ")";
    }

}

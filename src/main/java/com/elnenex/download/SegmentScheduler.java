/*
 * Splits the byte range [0, totalSize) into 256 KiB segments for download slots. pendingSegments
 * holds unassigned ranges, such as restored breakpoints, and activeSegments holds assigned ones.
 * offset marks the first byte never handed out. nextSegment serves pending ranges first and then
 * cuts new ones at offset. completeSegment shrinks or removes active ranges, and recyclePending
 * puts actives back into pending. Every method synchronizes on the scheduler.
 */
package com.elnenex.download;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 分包下载调度
 *
 */
public final class SegmentScheduler {

    public SegmentScheduler() {
        activeSegments = new ArrayList();
        pendingSegments = new ArrayList();
        // 262144 bytes is 256 KiB per newly cut segment.
        segmentSize = 262144;
        totalSize = 0L;
    }

    /**
     * 设置下一个待分配段的起始位置
     * 
     * @param start
     */
    public final synchronized void setOffset(long start) {
        this.offset = start;
    }

    /**
     * @return the offset
     */
    public final synchronized long getOffset() {
        return this.offset;
    }

    public final synchronized long getTotalSize() {
        return this.totalSize;
    }

    public final synchronized void setTotalSize(long size) {
        this.totalSize = size;
    }

    /**
     * 返回一段空闲的段，空闲段优先来自未下载列表，如果都被下完了，就创建一个新段
     * 
     * @return 如果段都分配完了，则返回null
     */
    public final synchronized ByteRange nextSegment(int index) {
        ByteRange newRange = null;
        // Pending ranges are served oldest first and re-tagged with the caller's index.
        if (pendingSegments.size() > 0) {
            /** 获取断点信息列表重的断点信息 */
            newRange = (ByteRange) pendingSegments.get(0);
            newRange.index = index;
            pendingSegments.remove(0);
            activeSegments.add(newRange);
        } else {
            long start = offset;
            // Example: totalSize 600000 and offset 524288 give end 786432, clipped to 600000. That
            // yields a 75712-byte segment, and offset becomes 600000.
            long end = offset + segmentSize;
            if (end > totalSize) {
                end = totalSize;
            }
            // Once nothing is left to cut, the caller gets back the active range already tagged
            // with its index, or null. With totalSize 0, start and end are both 0, so this branch
            // is taken.
            if (start >= end) {
                // 如果已经超出范围，判断如果index包含，直接返回;如果不包含，返回null
                if (activeSegments.size() > 0) {
                    for (int i = 0; i < activeSegments.size(); i++) {
                        ByteRange activeRange = (ByteRange) activeSegments.get(i);
                        if (activeRange.index == index) {
                            newRange = activeRange;
                            break;
                        }
                    }
                }

            } else {
                newRange = new ByteRange(start, end, index);
                activeSegments.add(newRange);
                offset = end;
            }
        }
        return newRange;
    }

    public final synchronized void recyclePending() {
        // Runs only when pending is empty, so no range lands in pending twice. All assigned ranges
        // become available again.
        if (pendingSegments.size() == 0 && activeSegments.size() > 0) {
            pendingSegments.addAll(activeSegments);
            activeSegments.clear();
        }
    }

    /**
     * 设置每段信息
     * 
     * @param segment
     *            表示每段信息
     */
    public final synchronized void completeSegment(ByteRange segment) {

        for (int i = 0; i < activeSegments.size(); i++) {
            ByteRange activeRange = (ByteRange) activeSegments.get(i);
            // Matching is by start only, and the first match wins. A segment that matches nothing
            // is ignored.
            if (activeRange != null && segment.start == activeRange.start) {
                // Example: active [0, 262144) completed with [0, 65536) becomes [65536, 262144).
                // The next completion must then start at 65536 to match.
                if (segment.end >= activeRange.end) {
                    // 活动列表中删除这条数据
                    activeSegments.remove(i);
                } else {
                    // 否则活动列表中的这条数据，减去已经完成的
                    activeRange.start += segment.length();
                    if (activeRange.start > activeRange.end) {
                        activeRange.start = activeRange.end;
                    }
                }
                return;
            }
        }
    }

    /**
     * 为完成标志：该段下载完成
     * 
     * @return true表示未下载的和正在下载的列表都为空，为下载完成。
     */
    public final synchronized boolean isComplete() {
        // A totalSize of 0 is never complete, even if both lists are empty.
        if (totalSize > 0 && offset == totalSize && activeSegments.isEmpty()
                && pendingSegments.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * 为了续传,只记录已经下载的最后一个连续的片段位置
     * 
     * @return 连续片段的最后位置
     */
    public final synchronized long getContiguousOffset() {
        // Example: offset 786432, with 100000 bytes left in active and 262144 in pending, gives
        // 424288. Empty ranges subtract nothing.
        long toReturn = offset;
        ByteRange range;
        for (Iterator itr = activeSegments.iterator(); itr.hasNext();) {
            range = (ByteRange) itr.next();
            long size = range.length();
            if (size > 0) {
                toReturn -= size;
            }
        }
        for (Iterator itr = pendingSegments.iterator(); itr.hasNext();) {
            range = (ByteRange) itr.next();
            long size = range.length();
            if (size > 0) {
                toReturn -= size;
            }
        }
        return toReturn;
    }

    public final synchronized long getRemainingBytes() {
        // totalSize minus getContiguousOffset.
        return totalSize - getContiguousOffset();
    }

    public final synchronized java.util.List getAllSegments() {
        // The list is new, but it holds the scheduler's own ByteRange objects, pending ones first,
        // so changing them changes the scheduler.
        java.util.List res = new ArrayList(pendingSegments.size()
                + activeSegments.size());
        res.addAll(pendingSegments);
        res.addAll(activeSegments);
        return res;
    }

    /**
     * 存储正在下载的断点信息的列表
     * 
     * @param breakpoints 断点信息列表。
     */
    public final synchronized void restoreSegments(java.util.List breakpoints) {
        // Restored ranges are served before new ones. offset does not change here; setOffset sets
        // it.
        pendingSegments.addAll(breakpoints);
    }

    private ArrayList activeSegments;

    private ArrayList pendingSegments;

    private int segmentSize;

    private long totalSize;

    /**
     * 下一个待分配段的起始位置
     */
    private long offset;
}

/*
 * Orders DataBlock objects by ascending start offset using Long.compare, so writePendingBlocks in
 * DownloadTask can sort a drained batch and then write it to disk in file order.
 */
package com.elnenex.download;

import java.util.Comparator;

/**
 * DataBlock 按文件偏移升序比较器。
 */
final class BlockOffsetComparator implements Comparator {
    final DownloadTask task;

    BlockOffsetComparator(DownloadTask task) {
        this.task = task;
    }

    @Override
    public final int compare(Object obj1, Object obj2) {
        DataBlock first = (DataBlock) obj1;
        DataBlock second = (DataBlock) obj2;
        return Long.compare(first.start, second.start);
    }
}

/*
 * Lends reusable 64 KiB data blocks through two bounded queues. The free queue starts with all 16
 * blocks and the filled queue starts empty. A block goes from acquire, to submit, to drain, to
 * recycle. acquire waits until a free block exists, which caps the blocks in use at 16. If the
 * thread is interrupted, acquire returns null, submit and recycle return false, and drain returns
 * what it has gathered so far.
 */
package com.elnenex.download;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public final class BufferPool {

    public BufferPool() {
        initPool();
    }

    private void initPool() {
        // Field initializers run before the constructor body, so capacity is already 16 when both
        // queues are sized.
        filledBlocks = new ArrayBlockingQueue(capacity);
        freeBlocks = new ArrayBlockingQueue(capacity);

        for (int i = 0; i < capacity; i++) {
            DataBlock block = new DataBlock();
            freeBlocks.offer(block);
        }

    }

    public final DataBlock acquire() {
        DataBlock block = null;
        try {
            // take() waits rather than failing, so a caller stalls while all 16 blocks are out.
            block = (DataBlock) freeBlocks.take();
            if (block != null) {
                block.setRange(0, 0);
            }
        } catch (InterruptedException e) {
        }
        return block;
    }

    public final boolean submit(DataBlock block) {
        boolean success = false;
        // A block with length 0 is refused with false and is not queued, so the caller still owns
        // it.
        if (block != null && block.length() > 0) {
            try {
                if (filledBlocks != null) {
                    filledBlocks.put(block);
                    success = true;
                }
            } catch (InterruptedException e) {
            }
        }
        return success;
    }

    public final java.util.List drain(int timeout) {
        java.util.List res = new ArrayList();
        try {
            int count = filledBlocks.size();
            // Three cases. If the queue is empty and timeout is 5, it waits up to 5 seconds for
            // one block. If it is empty and timeout is 0, amount is 0 and an empty list comes back
            // at once. If 25 blocks are queued, 10 are returned and 15 stay.
            if (count == 0 && timeout != 0) {
                DataBlock block = (DataBlock) filledBlocks.poll(timeout, TimeUnit.SECONDS);
                if (block != null)
                    res.add(block);
            } else {
                int amount = Math.min(10, count);
                for (int i = 0; i < amount; i++) {
                    DataBlock block = (DataBlock) filledBlocks.take();
                    if (block != null) {
                        res.add(block);
                    }
                }
            }
        } catch (InterruptedException e) {
        }
        return res;
    }

    public final boolean recycle(DataBlock block) {
        boolean success = false;
        if (block != null) {
            // The range is cleared before the block is queued, so a reused block reads as length
            // 0.
            block.setRange(0, 0);
            try {
                if (freeBlocks != null) {
                    freeBlocks.put(block);
                    success = true;
                }
            } catch (InterruptedException e) {
            }
        }
        return success;
    }

    private int capacity = 16;

    private BlockingQueue freeBlocks;

    private BlockingQueue filledBlocks;

}

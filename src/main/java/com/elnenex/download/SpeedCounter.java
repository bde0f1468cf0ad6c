/*
 * Measures download speed over a sliding window of 120 slots of 50 ms each, about six seconds.
 * addBytes adds to the slot for the current time. getSpeed sums the slots in the window and scales
 * the sum to bytes per second. Both first move the window forward to now, under the object's lock.
 */
package com.elnenex.download;

import java.util.Arrays;

/**
 * 滑动窗口速度计量器
 *
 */
public final class SpeedCounter {
    private int[] slotCounts = null;
    private long startSlot;
    private long endSlot;
    private int slotCount = 120;
    private int slotDuration = 50;
    private long totalBytes;
    private long resetTime;
    private long bytesPerSecond;

    public SpeedCounter() {
        this.slotCounts = new int[this.slotCount];
        this.reset();
    }

    public SpeedCounter(byte unused) {
        this.slotCounts = new int[this.slotCount];
        this.reset();
    }

    /**
     * Slots between the old end and now are zeroed before reuse, at most all 120. The window then
     * ends just after the current slot, and its start trails by no more than 120 slots.
     */
    private void advanceWindow(long currentTimeMillis) {
        long slot = currentTimeMillis / (long)this.slotDuration;
        long offset;
        int clearCount;
        if (this.endSlot < 1L + slot) {
            for(clearCount = Math.min((int)(1L + slot - this.endSlot), this.slotCount), offset = 0L; offset < (long)clearCount; ++offset) {
                this.slotCounts[(int)((this.endSlot + offset) % (long)this.slotCount)] = 0;
            }
        }

        this.endSlot = 1L + slot;
        if (this.endSlot - this.startSlot > (long)this.slotCount) {
            this.startSlot = this.endSlot - (long)this.slotCount;
        }

    }

    public final synchronized long getSpeed() {
        this.advanceWindow(System.currentTimeMillis());
        long slots = this.endSlot - this.startSlot;
        long total = 0L;

        for(int i = 0; (long)i < slots; ++i) {
            total += (long)this.slotCounts[(int)((this.startSlot + (long)i) % (long)this.slotCount)];
        }

        slots = (long)this.slotDuration * slots;
        // Example: 30000 bytes over a full window of 6000 ms gives 30000 × 1000 / 6000 = 5000
        // bytes per second. Right after reset the window is one 50 ms slot, so 500 bytes read as
        // 10000 per second.
        total = total * 1000L / (slots <= 0L ? 1L : slots);
        this.bytesPerSecond = total;
        return this.bytesPerSecond;
    }

    public final synchronized void addBytes(int bytes) {
        this.totalBytes += (long)bytes;
        long now = System.currentTimeMillis();
        long slot = now / (long)this.slotDuration;
        this.advanceWindow(now);
        int[] counts = this.slotCounts;
        int index = (int)(slot % (long)this.slotCount);
        counts[index] += bytes;
    }

    public final synchronized void reset() {
        this.resetTime = System.currentTimeMillis();
        this.totalBytes = 0L;
        this.bytesPerSecond = 0L;
        this.startSlot = this.resetTime / (long)this.slotDuration;
        this.endSlot = this.startSlot + 1L;
        Arrays.fill(this.slotCounts, 0);
    }
}

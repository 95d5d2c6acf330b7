/*
 * Describes one byte range of a download. The start and length are fixed, and progress is held in
 * an AtomicLong so concurrent writers can update it without locking.
 */
package com.tapsdk.tapad;

import java.util.concurrent.atomic.AtomicLong;

public final class DownloadBlock {
    public final long startOffset;
    public final long contentLength;
    public final AtomicLong currentOffset;

    public DownloadBlock(long startOffset, long contentLength) {
        this.startOffset = startOffset;
        this.contentLength = contentLength;
        // Progress starts at zero. toString treats the block as complete once currentOffset
        // reaches contentLength, so the offset counts bytes within the block.
        this.currentOffset = new AtomicLong(0);
    }

    /**
     * Restores a block with existing progress, for example when resuming a partially downloaded
     * range.
     */
    public DownloadBlock(long startOffset, long contentLength, long currentOffset) {
        this.startOffset = startOffset;
        this.contentLength = contentLength;
        this.currentOffset = new AtomicLong(currentOffset);
    }

    @Override
    public final String toString() {
        return "BlockInfo{" +
                "startOffset=" + startOffset +
                ", contentLength=" + contentLength +
                ", currentOffset=" + currentOffset.get() +
                ", completed=" + (currentOffset.get() >= contentLength) +
                '}';
    }
}

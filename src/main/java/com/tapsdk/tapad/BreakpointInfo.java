/*
 * Records how the download of one URL is split into byte ranges and how far each range has
 * progressed, so the download can resume later. split rebuilds the range list from a content
 * length. isValid checks that the ranges are sane and add up to the total length. toJson and
 * fromJson save and restore the record, including each block's current offset, and toString
 * summarises overall progress and completion.
 */
package com.tapsdk.tapad;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 断点信息（可持久化）
 */
public final class BreakpointInfo {
    public int downloadId;
    public String url;
    public String etag;
    public long totalLength;
    public String fileName;
    public long lastModified;
    public ArrayList<DownloadBlock> blocks;

    /**
     * Starts with an empty block list and the current time; fromJson uses this before filling in
     * the fields.
     */
    public BreakpointInfo() {
        this.blocks = new ArrayList();
        this.lastModified = System.currentTimeMillis();
    }

    /**
     * 构造断点信息
     */
    public BreakpointInfo(long totalLength, String url) {
        // The download id starts at 0, and there are no blocks until split is called.
        this.downloadId = 0;
        this.url = url;
        this.totalLength = totalLength;
        this.blocks = new ArrayList();
        this.lastModified = System.currentTimeMillis();

    }

    /**
     * 进行分片计算
     */
    public final void split(long contentLength, int maxBlocks, int threshold) {
        // Replaces any existing blocks, discarding their progress.
        this.totalLength = contentLength;
        this.blocks = new ArrayList();

        // 根据文件大小决定分片数量
        int blockCount;
        // Files below threshold always use one block. Larger files pick a count by size tier,
        // capped by maxBlocks, so a maxBlocks of 1 or less also gives one block.
        if (contentLength < threshold) {
            // 小文件不分片
            blockCount = 1;
        } else {
            // 根据文件大小动态计算块数
            if (contentLength < 1024 * 1024) { // 1MB以下
                blockCount = 1;
            } else if (contentLength < 5 * 1024 * 1024) { // 5MB以下
                blockCount = 2;
            } else if (contentLength < 50 * 1024 * 1024) { // 50MB以下
                blockCount = 3;
            } else if (contentLength < 100 * 1024 * 1024) { // 100MB以下
                blockCount = 4;
            } else { // 大于100MB
                blockCount = 5;
            }
            // 限制最大块数
            blockCount = Math.min(blockCount, maxBlocks);
        }

        if (blockCount <= 1) {
            // 不分片，一个块
            this.blocks.add(new DownloadBlock(0, contentLength));
        } else {
            // 分片
            long blockSize = contentLength / blockCount;
            // Example: 10,000,003 bytes above the threshold falls in the under-50MB tier, giving 3
            // blocks if maxBlocks allows. The block size is 3,333,334 with remainder 1, so blocks
            // start at 0, 3,333,335 and 6,666,669, with the first block one byte longer, and
            // together they cover exactly the content length.
            long remainder = contentLength % blockCount;

            long startOffset = 0;
            for (int i = 0; i < blockCount; i++) {
                long length = blockSize;
                // 将余数分配给第一个块
                if (i == 0) {
                    length += remainder;
                }
                this.blocks.add(new DownloadBlock(startOffset, length));
                startOffset += length;
            }
        }
    }

    /**
     * 验证断点信息是否有效
     */
    public final boolean isValid() {
        // A record is invalid without a URL, with a non-positive total length, or with no blocks.
        if (this.url == null || this.url.isEmpty() ||
                this.totalLength <= 0 ||
                this.blocks == null || this.blocks.isEmpty()) {
            return false;
        }

        // 验证每个块的有效性
        Iterator i = this.blocks.iterator();
        while (i.hasNext()) {
            DownloadBlock block = (DownloadBlock) i.next();
            // Each block must have a non-negative start, a positive length and progress between 0
            // and its length.
            if (block.startOffset < 0 || block.contentLength <= 0 ||
                    block.currentOffset.get() < 0 || block.currentOffset.get() > block.contentLength) {
                return false;
            }
        }

        // 验证块总长度
        long totalBlocksLength = 0;
        Iterator iter = this.blocks.iterator();
        while (iter.hasNext()) {
            DownloadBlock block = (DownloadBlock) iter.next();
            totalBlocksLength += block.contentLength;
        }

        // Block lengths must add up exactly to the total length, so a record split for a different
        // size is rejected.
        return totalBlocksLength == this.totalLength;
    }

    /**
     * 从JSON构建对象
     */
    public static BreakpointInfo fromJson(JSONObject json) throws JSONException {
        // Missing top-level fields fall back to defaults, but each block needs startOffset and
        // contentLength or getLong throws JSONException; a missing currentOffset restarts that
        // block at 0.
        BreakpointInfo info = new BreakpointInfo();

        info.downloadId = json.optInt("downloadId", 0);
        info.url = json.optString("url", null);
        info.etag = json.optString("etag", null);
        info.totalLength = json.optLong("totalLength", 0);
        info.fileName = json.optString("fileName", null);
        // A missing lastModified becomes the load time.
        info.lastModified = json.optLong("lastModified", System.currentTimeMillis());

        // 解析blocks数组
        JSONArray blocksArray = json.optJSONArray("blocks");
        info.blocks = new ArrayList();

        if (blocksArray != null) {
            for (int i = 0; i < blocksArray.length(); i++) {
                JSONObject blockJson = blocksArray.getJSONObject(i);
                long start = blockJson.getLong("startOffset");
                long contentLength = blockJson.getLong("contentLength");
                long downloaded = blockJson.optLong("currentOffset", 0);

                DownloadBlock block = new DownloadBlock(start, contentLength, downloaded);
                info.blocks.add(block);
            }
        }

        return info;
    }

    /**
     * 转换为JSON格式
     */
    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        // org.json removes a key when it is put with a null value, so an unset url, etag or
        // fileName is simply absent and reads back as null in fromJson.
        json.put("downloadId", this.downloadId);
        json.put("url", this.url);
        json.put("etag", this.etag);
        json.put("totalLength", this.totalLength);
        json.put("fileName", this.fileName);
        json.put("lastModified", this.lastModified);

        JSONArray blocksArray = new JSONArray();
        if (this.blocks != null) {
            Iterator i = this.blocks.iterator();
            while (i.hasNext()) {
                DownloadBlock block = (DownloadBlock) i.next();
                JSONObject blockJson = new JSONObject();
                blockJson.put("startOffset", block.startOffset);
                blockJson.put("contentLength", block.contentLength);
                // Saving currentOffset is what lets a restored block resume where it stopped.
                blockJson.put("currentOffset", block.currentOffset.get());
                blocksArray.put(blockJson);
            }
        }
        json.put("blocks", blocksArray);

        return json;
    }

    /**
     * Progress is completed bytes over total length; for example, 50 of 200 bytes prints 25.00%,
     * and a zero total prints 0.00%. Completion needs at least one block, with every block's
     * current offset at or past its length.
     */
    @Override
    public String toString() {
        // 计算总体进度
        long totalCompletedLength = 0;
        if (this.blocks != null && !this.blocks.isEmpty()) {
            Iterator i = this.blocks.iterator();
            while (i.hasNext()) {
                DownloadBlock block = (DownloadBlock) i.next();
                totalCompletedLength += block.currentOffset.get();
            }
        }
        float progressPercent = this.totalLength > 0 ?
                (float)totalCompletedLength / this.totalLength * 100f : 0f;

        // 检查是否完成
        boolean isComplete = false;
        if (this.blocks != null && !this.blocks.isEmpty()) {
            isComplete = true;
            Iterator iter = this.blocks.iterator();
            while (iter.hasNext()) {
                DownloadBlock block = (DownloadBlock) iter.next();
                if (block.currentOffset.get() < block.contentLength) {
                    isComplete = false;
                    break;
                }
            }
        }

        return "BreakpointInfo{" +
                "downloadId=" + this.downloadId +
                ", totalLength=" + this.totalLength +
                ", blocks=" + (this.blocks != null ? this.blocks.size() : 0) +
                ", progress=" + String.format("%.2f%%", progressPercent) +
                ", completed=" + isComplete +
                '}';
    }
}

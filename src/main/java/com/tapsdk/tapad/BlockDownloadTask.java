/*
 * Several tasks can share one RandomAccessFile, lock and pause and cancel flags; each resumes its
 * block from currentOffset. Seek and write happen together under the shared lock so another task's
 * seek cannot fall between them.
 */
package com.tapsdk.tapad;

import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads one block of a file with a ranged GET, writing at startOffset + currentOffset under the
 * task's lock. True when the block is complete; false when paused, canceled or failed.
 */
public final class BlockDownloadTask implements Callable<Boolean> {
    public final int index;
    public final DownloadBlock block;
    public final String url;
    public final RandomAccessFile file;
    public final DownloadRequest config;
    public final DownloadProgressForwarder forwarder;
    public final AtomicBoolean paused;
    public final AtomicBoolean cancelled;
    public final Object lock;

    public BlockDownloadTask(int index, DownloadBlock block, String url, RandomAccessFile file, DownloadRequest config,
                             DownloadProgressForwarder forwarder, AtomicBoolean paused, AtomicBoolean cancelled, Object lock) {
        this.index = index;
        this.block = block;
        this.url = url;
        this.file = file;
        this.config = config;
        this.forwarder = forwarder;
        this.paused = paused;
        this.cancelled = cancelled;
        this.lock = lock;
    }

    @Override
    public Boolean call() throws Exception {
        // Resume point: startOffset 1000 with 400 bytes done requests from byte 1400.
        long from = block.startOffset + block.currentOffset.get();
        HttpURLConnection conn = ConnectionFactory.openConnection(new URL(url));
        try {
            conn.setConnectTimeout(config.connectTimeout);
            conn.setReadTimeout(config.readTimeout);
            // A negative contentLength marks an unknown size and an open-ended range; otherwise it
            // stops at the block's last byte, so start 1000, length 500, done 400 gives
            // bytes=1400-1499.
            String range = block.contentLength < 0 ? "bytes=" + from + "-" : "bytes=" + from + "-" + (block.startOffset + block.contentLength - 1);
            conn.setRequestProperty("Range", range);
            conn.setRequestProperty("Accept-Encoding", "identity");
            if (config.headers != null) {
                for (Map.Entry<String, List<String>> e : config.headers.entrySet()) {
                    for (String v : e.getValue()) conn.addRequestProperty(e.getKey(), v);
                }
            }
            int code = conn.getResponseCode();
            // Accepts 206, or 200 only from byte 0, where a full body starts where the block does;
            // any other status fails the block without writing.
            if (code != HttpURLConnection.HTTP_PARTIAL && !(code == HttpURLConnection.HTTP_OK && from == 0)) return false;
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[16 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    // Checked before each write, so a pause or cancel discards the chunk just
                    // read; bytes already written stay counted for resume.
                    if (paused.get() || cancelled.get()) return false;
                    synchronized (lock) {
                        file.seek(block.startOffset + block.currentOffset.get());
                        file.write(buf, 0, n);
                    }
                    block.currentOffset.addAndGet(n);
                    forwarder.onBytes(n);
                }
            }
            // With an unknown length any end of stream counts as done; otherwise a stream ending
            // early returns false.
            return block.contentLength < 0 || block.currentOffset.get() >= block.contentLength;
        } finally {
            conn.disconnect();
        }
    }
}

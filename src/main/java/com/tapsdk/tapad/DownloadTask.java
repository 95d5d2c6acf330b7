/*
 * Downloads one URL into a temp file in parallel byte ranges and can resume from a JSON progress
 * file. run() drives the steps in a fixed order: checkServer follows redirects and probes range
 * support and length, loadBreakpoint restores or creates the block split, prepareFile sizes the
 * temp file, downloadBlocks runs one BlockDownloadTask per unfinished block on its own thread
 * pool, and finishDownload verifies the file and moves it into place. initFiles must be called
 * before run, because the later steps use the three File fields. The paused and cancelled flags
 * and the lock are shared with every block task, and progress is exposed through the DownloadStats
 * view built in the constructor.
 */
package com.tapsdk.tapad;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Download task that manages the download lifecycle of a single file.
 *
 * The file is downloaded in blocks; block progress is stored as JSON
 * in a .bp file so an interrupted download can be resumed.
 */
public final class DownloadTask implements Runnable {

    // ---- Configuration ----
    public final String taskId;
    public final DownloadRequest config;
    /**
     * Live view of this task: each accessor reads the current atomic or volatile field at call
     * time, so the values are never stale copies.
     */
    public final DownloadStats progressInfo;

    // ---- Breakpoint ----
    public BreakpointInfo downloadInfo;

    // ---- File paths ----
    public File targetFile;
    /**
     * Data is written here and only renamed or copied to targetFile after every block finishes and
     * the optional MD5 check passes.
     */
    public File tempFile;
    /**
     * JSON block progress, written by saveBreakpoint and read back by loadBreakpoint.
     */
    public File breakpointFile;

    // ---- Output ----
    public RandomAccessFile randomAccessFile;

    // ---- Listener ----
    public DownloadStats.DownloadListener listener;

    // ---- State ----
    public volatile int status = 1;
    /**
     * Shared with every BlockDownloadTask. After the blocks return, run() checks cancelled before
     * paused, so a task with both flags set ends with the cancel status (6).
     */
    public final AtomicBoolean paused = new AtomicBoolean(false);
    public final AtomicBoolean cancelled = new AtomicBoolean(false);

    // ---- Progress ----
    public final AtomicLong downloadedBytes = new AtomicLong(0);
    /**
     * Stays -1 until checkServer takes the size from Content-Range, Content-Length or
     * config.fileSize; getProgress reports 0 while it is not positive.
     */
    public volatile long contentLength = -1;

    // ---- Speed ----
    public long startTime = 0;
    /**
     * Recorded together with startTime when downloadBlocks begins; on a resumed run it already
     * includes the bytes restored from the breakpoint.
     */
    public long startBytes = 0;

    // ---- Progress throttling ----
    public volatile long lastUpdateTime = 0;

    // ---- Resolved URL ----
    public volatile String resolvedUrl;

    // ---- Block management ----
    public ExecutorService executor;
    /**
     * One Future per submitted block; blocks that were already complete are skipped and have no
     * entry.
     */
    public ArrayList futures;
    /**
     * Counts blocks that downloadBlocks skips as already finished. failedBlocks is only read for
     * run()'s error text when no errorMessage was set.
     */
    public final AtomicInteger completedBlocks = new AtomicInteger(0);
    public final AtomicInteger failedBlocks = new AtomicInteger(0);
    /**
     * Passed to every block task as a shared monitor.
     */
    public final Object lock = new Object();

    // ---- Speed sampling ----
    public long speedSampleTime = 0;
    public long speedSampleBytes = 0;

    // ---- Error info ----
    public volatile int errorCode = 0;
    /**
     * The step that fails fills errorCode and errorMessage; run() falls back to code 1099 and a
     * step-specific text while they are unset.
     */
    public volatile String errorMessage = null;

    // ========== Constructor ==========

    public DownloadTask(String taskId, DownloadRequest config) {
        this.taskId = taskId;
        this.config = config;
        // The anonymous subclass binds DownloadStats to this task, so status and progress are read
        // live rather than copied at construction.
        this.progressInfo = new DownloadStats(config) {
            @Override public final long downloadedBytes() { return DownloadTask.this.downloadedBytes.get(); }
            @Override public final float progress() { return DownloadTask.this.getProgress(); }
            @Override public final int status() { return DownloadTask.this.status; }
            @Override public final long contentLength() { return DownloadTask.this.contentLength; }
        };
    }

    // ========== Runnable ==========

    @Override
    public final void run() {
        // A task cancelled before it starts never changes status and never calls the listener.
        if (cancelled.get()) return;

        status = 2;

        try {
            // Each preparation step records its error and returns false. They must run in this
            // order: loadBreakpoint compares against the length checkServer found, and prepareFile
            // sizes the file from that length.
            if (!checkServer()) {
                status = 5;
                int code = errorCode != 0 ? errorCode : 1099;
                String msg = errorMessage != null ? errorMessage : "Server check failed";
                if (listener != null) listener.onError(code, msg);
                return;
            }

            if (!loadBreakpoint()) {
                status = 5;
                int code = errorCode != 0 ? errorCode : 1099;
                String msg = errorMessage != null ? errorMessage : "Breakpoint load failed";
                if (listener != null) listener.onError(code, msg);
                return;
            }

            if (!prepareFile()) {
                status = 5;
                int code = errorCode != 0 ? errorCode : 1099;
                String msg = errorMessage != null ? errorMessage : "File preparation failed";
                if (listener != null) listener.onError(code, msg);
                return;
            }

            // onStart fires only after all three preparation steps succeed.
            if (listener != null) listener.onStart();

            boolean success = downloadBlocks();

            // downloadBlocks also returns false when it was paused or cancelled, so these flags
            // are checked before a false result is treated as an error.
            if (cancelled.get()) {
                status = 6;
                return;
            }
            if (paused.get()) {
                status = 3;
                return;
            }

            if (success) {
                finishDownload();
            } else {
                status = 5;
                int code = errorCode != 0 ? errorCode : 1099;
                String msg = errorMessage != null
                        ? errorMessage
                        : "Download failed, " + failedBlocks.get() + " blocks failed";
                if (listener != null) listener.onError(code, msg);
            }

        } catch (Exception e) {
            e.getMessage();
            status = 5;
            // Any unexpected exception becomes a failure that carries the exception message, which
            // can be null.
            if (listener != null) listener.onError(1099, e.getMessage());
        } finally {
            // Runs on every exit, including pause and cancel, so the file handle is released and
            // block threads are stopped. A pause leaves the .tmp and .bp files in place for a
            // later run.
            closeAccessFile();
            shutdownExecutor();
        }
    }

    // ========== Initialize files ==========

    public final void initFiles(File saveDir) {
        // Without a configured name, the MD5 of the URL becomes the name, so the same URL maps to
        // the same temp and breakpoint files on a later run.
        String fN = config.fileName;

        if (fN == null || fN.isEmpty()) {
            fN = Md5Utils.md5(config.getUrl());
        }

        this.targetFile = new File(saveDir, fN);
        this.tempFile = new File(saveDir, StringConcatUtil.concat(fN, ".tmp"));
        this.breakpointFile = new File(saveDir, StringConcatUtil.concat(fN, ".bp"));
    }

    // ========== Progress ==========

    public final float getProgress() {
        // Example: 250 of 1000 bytes gives 0.25. An unknown (-1) or zero length gives 0 and avoids
        // a division by zero.
        if (contentLength <= 0) return 0;
        return (float) downloadedBytes.get() / (float) contentLength;
    }

    // ========== Step 1: Check server ==========

    public final boolean checkServer() {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(config.getUrl());

            // Redirects are followed by hand, at most 10 hops, so each hop gets the same headers
            // and timeouts and the final URL ends up in resolvedUrl.
            int redirectCount = 0;
            while (true) {
                conn = ConnectionFactory.openConnection(url);
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(config.connectTimeout);
                conn.setReadTimeout(config.readTimeout);
                // A one-byte range probe: a 206 reply proves that ranges work and carries the
                // total size after the slash in Content-Range.
                conn.setRequestProperty("Range", "bytes=0-0");
                // Identity encoding keeps the reported length equal to the bytes that are written
                // to disk.
                conn.setRequestProperty("Accept-Encoding", "identity");

                if (config.headers != null) {
                    for (Map.Entry<String, List<String>> entry : config.headers.entrySet()) {
                        for (String value : entry.getValue()) {
                            conn.addRequestProperty(entry.getKey(), value);
                        }
                    }
                }

                conn.connect();
                int responseCode = conn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_MOVED_PERM
                        || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                        || responseCode == HttpURLConnection.HTTP_SEE_OTHER
                        || responseCode == 307 || responseCode == 308) {
                    // The redirect response is closed before the next hop's connection is opened.
                    try { conn.getInputStream().close(); } catch (Exception ignored) {}
                    redirectCount++;
                    if (redirectCount > 10) {
                        errorCode = 1007;
                        errorMessage = "Too many redirects";
                        return false;
                    }
                    String location = conn.getHeaderField("Location");
                    if (location == null || location.isEmpty()) {
                        errorCode = 1007;
                        errorMessage = "Redirect without Location header";
                        return false;
                    }
                    // Resolving against the current URL also handles a relative Location value.
                    url = new URL(url, location);
                    continue;
                }

                resolvedUrl = url.toString();
                boolean supportsRange;

                if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
                    supportsRange = true;
                    String contentRange = conn.getHeaderField("Content-Range");
                    if (contentRange != null) {
                        // Example: "bytes 0-0/52428" gives 52428. A total of "*" fails to parse
                        // and leaves contentLength unchanged.
                        int slashIndex = contentRange.lastIndexOf('/');
                        if (slashIndex > 0) {
                            try {
                                contentLength = Long.parseLong(contentRange.substring(slashIndex + 1));
                            } catch (NumberFormatException ignored) {}
                        }
                    }
                } else if (responseCode == HttpURLConnection.HTTP_OK) {
                    supportsRange = false;
                    // getContentLength returns -1 when the length is unknown or larger than an
                    // int.
                    contentLength = conn.getContentLength();
                } else {
                    errorCode = 1007;
                    errorMessage = "HTTP " + responseCode;
                    return false;
                }

                // The configured size is used only when the server gave no usable length.
                if (contentLength <= 0 && config.fileSize > 0) {
                    contentLength = config.fileSize;
                }

                if (resolvedUrl != null) {
                    resolvedUrl.substring(0, Math.min(resolvedUrl.length(), 80));
                }

                // Fall back to a single block when ranges are unsupported or the file is small
                boolean useSingleBlock = (!supportsRange
                        || contentLength < config.minBlockSize);

                // An unknown length (-1) is below any non-negative minBlockSize, so it also takes
                // a single block. Setting downloadInfo here makes loadBreakpoint return at once,
                // without reading the .bp file or saving a new one.
                if (useSingleBlock) {
                    String bpUrl = config.getUrl();
                    downloadInfo = new BreakpointInfo(contentLength, bpUrl);
                    downloadInfo.split(contentLength, 1, 0);
                }

                return true;
            }
        } catch (Exception e) {
            e.getMessage();
            errorCode = 1001;
            errorMessage = e.getMessage();
            return false;
        } finally {
            // The connection is closed on every path, including the early error returns.
            if (conn != null) {
                try { conn.getInputStream().close(); } catch (Exception ignored) {}
            }
        }
    }

    // ========== Step 2: Load breakpoint ==========

    public final boolean loadBreakpoint() {
        // A split already made by checkServer takes priority over any saved progress.
        if (downloadInfo != null) return true;

        if (breakpointFile.exists() && config.resumable) {
            BreakpointInfo loaded = null;
            if (breakpointFile.exists()) {
                try {
                    StringBuilder sb = new StringBuilder();
                    BufferedReader reader = new BufferedReader(new FileReader(breakpointFile));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    reader.close();

                    JSONObject json = new JSONObject(sb.toString());
                    loaded = BreakpointInfo.fromJson(json);
                } catch (JSONException e) {
                    e.getMessage();
                } catch (IOException e) {
                    e.getMessage();
                }
            }
            downloadInfo = loaded;
            // Saved progress is reused only if it is valid, has the same total length the server
            // reports now, and its temp file still exists. Otherwise both files are deleted and
            // the split starts over.
            if (downloadInfo != null && downloadInfo.isValid()
                    && downloadInfo.totalLength == contentLength && tempFile.exists()) {
                // downloadedBytes is rebuilt from each block's currentOffset; for example, blocks
                // at 100 and 40 bytes give 140.
                long total = 0;
                if (downloadInfo.blocks != null) {
                    for (DownloadBlock block : downloadInfo.blocks) {
                        total += block.currentOffset.get();
                    }
                }
                downloadedBytes.set(total);
                return true;
            }
            if (breakpointFile != null && breakpointFile.exists()) breakpointFile.delete();
            if (tempFile.exists()) tempFile.delete();
        }

        String url = config.getUrl();
        downloadInfo = new BreakpointInfo(contentLength, url);
        downloadInfo.fileName = targetFile.getName();
        // The new split is written out before any data is downloaded, so a .bp file sits beside
        // the temp file from the start.
        downloadInfo.split(contentLength, config.blockCount, config.minBlockSize);
        saveBreakpoint();
        return true;
    }

    // ========== Step 3: Prepare file ==========

    public final boolean prepareFile() {
        try {
            File parent = tempFile.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }

            randomAccessFile = new RandomAccessFile(tempFile, "rw");

            // The temp file is sized up front so each block can write at its own position. "rw"
            // has already created the file, so a shorter file is grown and a longer one is cut
            // back. An unknown length of -1 sizes the file to 0.
            if (!tempFile.exists() || tempFile.length() != Math.max(contentLength, 0)) {
                randomAccessFile.setLength(Math.max(contentLength, 0));
            }

            return true;
        } catch (Exception e) {
            e.getMessage();
            errorCode = 1006;
            errorMessage = e.getMessage();
            return false;
        }
    }

    // ========== Step 4: Block download ==========

    public final boolean downloadBlocks() {
        // One thread is created per block, counting blocks that are then skipped as finished. A
        // split with zero blocks makes newFixedThreadPool throw, and run() reports that as a
        // failure.
        int blockCount = downloadInfo.blocks != null ? downloadInfo.blocks.size() : 0;
        executor = Executors.newFixedThreadPool(blockCount, new ThreadFactory() {
            final AtomicInteger counter = new AtomicInteger(1);
            @Override public final Thread newThread(Runnable r) {
                Thread t = new Thread(r, "BlockDL-" + taskId + "-" + counter.getAndIncrement());
                // Priority 4 is one below Thread.NORM_PRIORITY.
                t.setPriority(4);
                return t;
            }
        });

        futures = new ArrayList();
        startTime = System.currentTimeMillis();
        startBytes = downloadedBytes.get();

        // Blocks fetch the final redirect target, so they do not go through the redirect chain
        // again.
        String urlStr = resolvedUrl != null ? resolvedUrl : config.getUrl();

        for (int i = 0; i < blockCount; i++) {
            DownloadBlock block = null;
            if (downloadInfo.blocks != null && i >= 0 && i < downloadInfo.blocks.size()) {
                block = downloadInfo.blocks.get(i);
            }
            // Blocks finished in an earlier run count as completed and are not resubmitted; a block
            // of unknown length (-1) is never finished before it is downloaded.
            if (block.contentLength >= 0 && block.currentOffset.get() >= block.contentLength) {
                completedBlocks.incrementAndGet();
                continue;
            }

            // Every block writes through the one shared RandomAccessFile and sees the same pause
            // and cancel flags and lock. Progress is reported back through a
            // DownloadProgressForwarder that wraps this task.
            BlockDownloadTask task = new BlockDownloadTask(
                    i, block, urlStr,
                    randomAccessFile, config,
                    new DownloadProgressForwarder(this),
                    paused, cancelled, lock);
            futures.add(executor.submit(task));
        }

        boolean allOk = true;
        // Waits on each future in submit order. A false, null or thrown result counts as a failure
        // only when neither pause nor cancel was requested.
        for (Object o : futures) {
            Future future = (Future) o;
            try {
                Boolean result = (Boolean) future.get();
                if (result == null || !result) {
                    if (!paused.get() && !cancelled.get()) {
                        allOk = false;
                    }
                }
            } catch (Exception e) {
                if (!paused.get() && !cancelled.get()) {
                    allOk = false;
                }
            }
        }

        if (!allOk || paused.get() || cancelled.get()) {
            return false;
        }

        // Check all blocks actually completed (no partial/skipped gaps)
        if (downloadInfo.blocks == null || downloadInfo.blocks.isEmpty()) {
            return false;
        }
        // Even when every future reports success, each block's offset must reach its length. A
        // block whose length is -1 passes this check.
        for (DownloadBlock block : downloadInfo.blocks) {
            if (block.currentOffset.get() < block.contentLength) {
                return false; // block didn't fully download
            }
        }
        return true;
    }

    // ========== Step 5: Finish ==========

    public final void finishDownload() {
        // The file is closed first, so the MD5 check and the move see all written data and no open
        // handle remains on the temp file.
        closeAccessFile();

        String md5 = config.md5;
        // checkMode 1 turns off the MD5 check. On a mismatch, both the temp and breakpoint files
        // are removed, so a retry starts from zero.
        if (config.checkMode != 1 && md5 != null && !md5.isEmpty()) {
            if (!Md5Utils.verify(tempFile, md5)) {
                if (tempFile != null && tempFile.exists()) tempFile.delete();
                if (breakpointFile != null && breakpointFile.exists()) breakpointFile.delete();
                status = 5;
                if (listener != null) listener.onError(1005, "MD5 verification failed");
                return;
            }
        }

        // renameTo can fail, for example across file systems; the fallback copies the bytes and
        // then deletes the temp file.
        if (tempFile.renameTo(targetFile)) {
            String absPath = targetFile.getAbsolutePath();
        } else {
            if (!Md5Utils.copyFile(tempFile, targetFile)) {
                status = 5;
                if (listener != null) listener.onError(1006, "Failed to save file");
                return;
            }
            tempFile.delete();
        }

        // The breakpoint is removed only once the target file exists, so a failed copy above still
        // leaves resumable state.
        if (breakpointFile != null && breakpointFile.exists()) breakpointFile.delete();

        status = 4;
        if (listener != null) listener.onComplete(progressInfo, targetFile);
    }

    // ========== Breakpoint I/O ==========

    public final void saveBreakpoint() {
        if (downloadInfo == null || breakpointFile == null) return;

        // Each save stamps the current time into the progress record.
        downloadInfo.lastModified = System.currentTimeMillis();

        try {
            JSONObject json = downloadInfo.toJson();
            BufferedWriter writer = new BufferedWriter(new FileWriter(breakpointFile));
            // The JSON is written indented across several lines; loadBreakpoint joins the lines
            // back together before parsing.
            writer.write(json.toString(2));
            writer.close();
        } catch (JSONException e) {
            e.getMessage();
        } catch (IOException e) {
            e.getMessage();
        }
    }

    // ========== Helpers ==========

    public final void closeAccessFile() {
        if (randomAccessFile != null) {
            try { randomAccessFile.close(); } catch (Exception ignored) {}
            // Clearing the field makes a second call a no-op, such as the one from run()'s finally
            // after finishDownload has already closed the file.
            randomAccessFile = null;
        }
    }

    public final void shutdownExecutor() {
        if (executor != null) {
            // Block threads get up to 3 seconds to finish before they are interrupted with
            // shutdownNow.
            executor.shutdown();
            try {
                if (!executor.awaitTermination(3L, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
            }
            // Cleared so a repeated shutdown call does nothing.
            executor = null;
        }
    }
}

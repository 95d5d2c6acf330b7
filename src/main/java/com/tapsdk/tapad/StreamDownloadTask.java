/*
 * Runs one download on the calling thread: takes the resume offset from the .tmp file, sends a
 * Range request, writes the body from that offset, then moves the .tmp file to the target. status
 * is 1 before start, 2 while running, 4 on completion and 5 on failure. progressInfo reads
 * downloaded, contentLength and status live, so listeners see current values. canceled is checked
 * under lock at start and after each read; after a cancel, run returns without a listener call.
 */
package com.tapsdk.tapad;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A download over one connection (requests of a single block): resumes from the bytes already in
 * the .tmp file when the server honours the range, then renames it to the target.
 */
public final class StreamDownloadTask implements Runnable {
    public final String taskId;
    public final DownloadRequest config;
    public final File targetFile;
    public final File tempFile;
    /**
     * Held while run checks canceled and marks itself running.
     */
    public final Object lock = new Object();
    public final AtomicBoolean canceled = new AtomicBoolean(false);
    public volatile boolean running;
    public volatile int status = 1;
    public volatile long downloaded;
    public volatile long contentLength = -1;
    public InputStream inputStream;
    public RandomAccessFile outputFile;
    public HttpURLConnection connection;
    public DownloadStats.DownloadListener listener;
    public final DownloadStats progressInfo;

    public StreamDownloadTask(String taskId, DownloadRequest config, File dir) {
        this.taskId = taskId;
        this.config = config;
        // Without a fileName, the URL's MD5 names the file, so the same URL always maps to the
        // same target and .tmp file.
        String name = config.fileName == null || config.fileName.isEmpty() ? Md5Utils.md5(config.getUrl()) : config.fileName;
        this.targetFile = new File(dir, name);
        this.tempFile = new File(dir, name + ".tmp");
        this.progressInfo = new DownloadStats(config) {
            @Override public long downloadedBytes() { return downloaded; }
            // 0 while the length is unknown (-1) or zero.
            @Override public float progress() { return contentLength <= 0 ? 0 : (float) downloaded / contentLength; }
            @Override public int status() { return status; }
            @Override public long contentLength() { return contentLength; }
        };
    }

    @Override
    public void run() {
        synchronized (lock) {
            if (canceled.get()) return;
            running = true;
            status = 2;
        }
        try {
            // Resumes only when resumable; 1000 bytes on disk sends "bytes=1000-".
            long offset = config.resumable && tempFile.exists() ? tempFile.length() : 0;
            connection = ConnectionFactory.openConnection(new URL(config.getUrl()));
            connection.setConnectTimeout(config.connectTimeout);
            connection.setReadTimeout(config.readTimeout);
            if (offset > 0) connection.setRequestProperty("Range", "bytes=" + offset + "-");
            if (config.headers != null) {
                for (Map.Entry<String, List<String>> e : config.headers.entrySet()) {
                    for (String v : e.getValue()) connection.addRequestProperty(e.getKey(), v);
                }
            }
            int code = connection.getResponseCode();
            // A 200 means the server sent the whole body, so offset drops to 0; any code other
            // than 200 or 206 fails.
            if (code == HttpURLConnection.HTTP_OK) offset = 0;
            else if (code != HttpURLConnection.HTTP_PARTIAL) throw new java.io.IOException("HTTP " + code);
            // Offset 1000 with a 206 body of 4000 gives 5000; an unknown length stays -1.
            contentLength = connection.getContentLengthLong() < 0 ? -1 : offset + connection.getContentLengthLong();
            if (tempFile.getParentFile() != null) tempFile.getParentFile().mkdirs();
            outputFile = new RandomAccessFile(tempFile, "rw");
            // Truncates any bytes past the offset, all of them when a 200 reset it to 0.
            outputFile.setLength(offset);
            outputFile.seek(offset);
            downloaded = offset;
            if (listener != null) listener.onStart();
            inputStream = connection.getInputStream();
            byte[] buf = new byte[16 * 1024];
            int n;
            long lastReport = 0;
            while ((n = inputStream.read(buf)) > 0) {
                // A cancel stops mid-stream; the bytes already written stay in .tmp for a later
                // resume.
                if (canceled.get()) return;
                outputFile.write(buf, 0, n);
                downloaded += n;
                long now = System.currentTimeMillis();
                // At most one report per 500 ms; lastReport starts at 0, so the first chunk always
                // reports.
                if (listener != null && now - lastReport >= 500) {
                    lastReport = now;
                    listener.onProgress(progressInfo);
                }
            }
            // Closed before the rename so every byte is on disk; the close in finally then does
            // nothing more.
            outputFile.close();
            // A failed rename falls back to a copy; if both fail, the error path reports it.
            if (!tempFile.renameTo(targetFile) && !Md5Utils.copyFile(tempFile, targetFile)) throw new java.io.IOException("Failed to save file");
            tempFile.delete();
            status = 4;
            if (listener != null) listener.onComplete(progressInfo, targetFile);
        } catch (Exception e) {
            // A failure caused by cancelling is not reported.
            if (canceled.get()) return;
            status = 5;
            // Every failure reaches the listener as code 1099 with the exception's message.
            if (listener != null) listener.onError(1099, e.getMessage());
        } finally {
            running = false;
            try { if (outputFile != null) outputFile.close(); } catch (Exception ignored) { }
            if (connection != null) connection.disconnect();
        }
    }
}

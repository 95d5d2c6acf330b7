package com.tapsdk.tapad;

import android.content.Context;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs downloads by key on its own pool: block downloads (DownloadTask) in runningTasks, single
 * connection ones (StreamDownloadTask) in streamTasks, queued ones in pendingTasks. Every change
 * is posted to EventBus as a DownloadResult with the key as its message.
 */
public final class DownloadManager {
    private static volatile DownloadManager instance;
    public final Context context;
    public final Map<String, DownloadTask> runningTasks = new ConcurrentHashMap<>();
    public final Map<String, DownloadStats> pendingTasks = new ConcurrentHashMap<>();
    public final Map<String, StreamDownloadTask> streamTasks = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newFixedThreadPool(3, new DownloadThreadFactory());

    private DownloadManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static DownloadManager getInstance(Context context) {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) instance = new DownloadManager(context);
            }
        }
        return instance;
    }

    /** Starts (or restarts) the download under key into dir. */
    public void enqueue(String key, DownloadRequest request, File dir) {
        stop(key);
        if (request.fileName != null && request.overwrite) new File(dir, request.fileName).delete();
        if (request.blockCount <= 1) {
            StreamDownloadTask stream = new StreamDownloadTask(key, request, dir);
            stream.listener = new Poster(key);
            streamTasks.put(key, stream);
            executor.execute(() -> {
                stream.run();
                streamTasks.remove(key, stream);
            });
            return;
        }
        DownloadTask task = new DownloadTask(key, request);
        task.initFiles(dir);
        task.listener = new Poster(key);
        pendingTasks.put(key, task.progressInfo);
        executor.execute(() -> {
            if (pendingTasks.remove(key) == null) return;
            if (task.progressInfo.pauseRequested) {
                task.listener.onPaused(task.progressInfo);
                return;
            }
            runningTasks.put(key, task);
            try {
                task.run();
            } finally {
                runningTasks.remove(key, task);
            }
        });
    }

    /** Stops the download under key and reports it canceled. */
    public void cancel(String key) {
        if (stop(key)) post(new DownloadResult.DownloadResultBuilder(9, key));
    }

    private boolean stop(String key) {
        boolean found = pendingTasks.remove(key) != null;
        DownloadTask task = runningTasks.remove(key);
        if (task != null) {
            task.cancelled.set(true);
            task.status = 6;
            found = true;
        }
        StreamDownloadTask stream = streamTasks.remove(key);
        if (stream != null) {
            synchronized (stream.lock) {
                stream.canceled.set(true);
                stream.status = 6;
            }
            found = true;
        }
        return found;
    }

    static void post(DownloadResult.DownloadResultBuilder builder) {
        EventBus.getInstance().post(new DownloadResult(builder));
    }

    /** Turns a task's reports into DownloadResults for its key. */
    static final class Poster implements DownloadStats.DownloadListener {
        final String key;
        final long started = System.currentTimeMillis();

        Poster(String key) {
            this.key = key;
        }

        @Override public void onStart() { post(new DownloadResult.DownloadResultBuilder(1, key)); }

        @Override public void onProgress(DownloadStats stats) {
            DownloadResult.DownloadResultBuilder b = new DownloadResult.DownloadResultBuilder(2, key);
            b.totalBytes = stats.contentLength();
            b.downloadedBytes = stats.downloadedBytes();
            b.durationMs = System.currentTimeMillis() - started;
            // A progress result carries its percentage in retryCount, as AdDownloadManager reads it.
            b.retryCount = (int) (stats.progress() * 100);
            post(b);
        }

        @Override public void onError(int code, String message) {
            post(new DownloadResult.DownloadResultBuilder(8, key).setError(null, code, message));
        }

        @Override public void onComplete(DownloadStats stats, File file) {
            DownloadResult.DownloadResultBuilder b = new DownloadResult.DownloadResultBuilder(6, key);
            b.file = file;
            b.totalBytes = stats.contentLength();
            b.downloadedBytes = stats.downloadedBytes();
            b.durationMs = System.currentTimeMillis() - started;
            post(b);
        }

        @Override public void onPaused(DownloadStats stats) { post(new DownloadResult.DownloadResultBuilder(3, key)); }

        @Override public void onCanceled(DownloadStats stats) { post(new DownloadResult.DownloadResultBuilder(9, key)); }
    }
}

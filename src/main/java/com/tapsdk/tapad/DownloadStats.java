package com.tapsdk.tapad;

import java.io.File;

/**
 * The live state of one download (bytes, progress 0..1, status: 1 queued, 2 running, 3 paused,
 * 4 done, 5 failed, 6 canceled) and the listener it reports to.
 */
public abstract class DownloadStats {
    public interface DownloadListener {
        void onStart();

        void onProgress(DownloadStats stats);

        void onError(int code, String message);

        void onComplete(DownloadStats stats, File file);

        void onPaused(DownloadStats stats);

        void onCanceled(DownloadStats stats);
    }

    public final DownloadRequest request;
    /** Set by pause() on a download that has not started; the manager then does not start it. */
    public volatile boolean pauseRequested;

    public DownloadStats(DownloadRequest request) {
        this.request = request;
    }

    public abstract long downloadedBytes();

    public abstract float progress();

    public abstract int status();

    public abstract long contentLength();

    public int getStatus() {
        return status();
    }

    public void pause() {
        pauseRequested = true;
    }
}

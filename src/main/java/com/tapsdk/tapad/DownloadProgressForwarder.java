package com.tapsdk.tapad;

/** Adds the bytes a block wrote to its task and, at most every 500 ms, saves the breakpoint and reports progress. */
public final class DownloadProgressForwarder {
    public final DownloadTask task;

    public DownloadProgressForwarder(DownloadTask task) {
        this.task = task;
    }

    public void onBytes(long count) {
        task.downloadedBytes.addAndGet(count);
        long now = System.currentTimeMillis();
        if (now - task.lastUpdateTime >= 500) {
            task.lastUpdateTime = now;
            task.saveBreakpoint();
            if (task.listener != null) task.listener.onProgress(task.progressInfo);
        }
    }
}

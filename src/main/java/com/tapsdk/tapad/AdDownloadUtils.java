/*
 * Static helpers over the DownloadManager singleton from a Context that query, start, cancel and
 * pause downloads keyed by a string task id. Status checks look in runningTasks first and fall
 * back to pendingTasks, and for isDownloading also to streamTasks. Cancel and enqueue are posted
 * to AsyncUtils.mainHandler, so they run later on that handler's thread, while queries and pause
 * run on the caller's thread. startWebDownload returns its id before the enqueue runs, and results
 * reach the caller through an EventBus subscription on that id.
 */
package com.tapsdk.tapad;

import android.content.Context;

import java.io.File;

public final class AdDownloadUtils {

    public static boolean isDownloadComplete(Context context, String taskId) {
        // A null id or a null context answers false instead of reaching the manager.
        if (taskId == null || context == null) return false;
        DownloadManager downloadManager = DownloadManager.getInstance(context);
        DownloadTask task = downloadManager.runningTasks.get(taskId);
        // 狀態 4 表示已完成 (2 is running)
        if (task != null) {
            // A running task decides the answer alone; pendingTasks is consulted only when the id
            // is not among the running tasks.
            return task.status == 4;
        }
        DownloadStats stats = downloadManager.pendingTasks.get(taskId);
        return stats != null && stats.getStatus() == 4;
    }

    public static void cancelDownloadTask(Context context, String taskId) {
        if (taskId == null || context == null) return;
        // Cancel is deferred to the main handler, so the task can still be running when this
        // method returns.
        AsyncUtils.mainHandler.post(() -> {
            DownloadManager downloadManager = DownloadManager.getInstance(context);
            downloadManager.cancel(taskId);
        });
    }

    public static String startWebDownload(
            Context context,
            WebDownloadInfo downloadInfo,
            AdDownloadManager downloadManagerFactory,
            DownloadCallback callback
    ) {
        // The id depends only on the URL's hashCode, so two calls with the same URL produce the
        // same id; a URL whose hashCode is 42 yields web_download_42.
        String taskId = "web_download_" + downloadInfo.downloadUrl.hashCode();
        DownloadRequest request = buildRequest(downloadInfo, downloadManagerFactory);
        if (callback != null) {
            // The listener is registered before the enqueue is posted, so results of this enqueue
            // cannot arrive before it exists.
            EventBus.getInstance().subscribe(taskId, new EventBus.Listener() {
                @Override
                public void onDownloadResult(DownloadResult result) {
                    // Codes map to ordinals: 5 completes with the file, 1 reports progress taken
                    // from result.retryCount, 0 starts, 7 reports an error and 8 a cancel. Other
                    // ordinals are ignored, and every callback runs through AsyncUtils.runOnMain.
                    int statusCode = DownloadStateChecker.ordinal(result.code);
                    switch (statusCode) {
                        case 5 -> {
                            File file = result.file;
                            AsyncUtils.runOnMain(() -> callback.onComplete(file));
                        }
                        case 1 -> {
                            int progress = result.retryCount;
                            AsyncUtils.runOnMain(() -> callback.onProgress(progress));
                        }
                        case 0 -> AsyncUtils.runOnMain(callback::onStart);
                        case 7 -> {
                            Exception exception = new Exception(result.errorMessage);
                            AsyncUtils.runOnMain(callback::onError);
                        }
                        case 8 -> AsyncUtils.runOnMain(callback::onCancel);
                    }
                }
            });
        }
        // The directory File is built now, on the calling thread, from the same directory string
        // that buildRequest puts into saveDir.
        File targetDirectory = new File(downloadManagerFactory.directory);
        AsyncUtils.mainHandler.post(() -> {
            DownloadManager downloadManager = DownloadManager.getInstance(context);
            downloadManager.enqueue(taskId, request, targetDirectory);
        });
        return taskId;
    }

    private static DownloadRequest buildRequest(
            WebDownloadInfo downloadInfo,
            AdDownloadManager downloadManagerFactory
    ) {
        // setUrl receives Long.MAX_VALUE along with the URL; the request is then marked resumable
        // and retried on failure, saved as downloadInfo.fileName in the manager's directory.
        DownloadRequest.Builder builder = new DownloadRequest.Builder().setUrl(Long.MAX_VALUE, downloadInfo.downloadUrl);
        builder.fileName = downloadInfo.fileName;
        builder.saveDir = downloadManagerFactory.directory;
        builder.resumable = true;
        builder.retryOnFailure = true;
        return builder.build();
    }

    /** Whether the download under taskId is queued or running. */
    public static boolean isDownloading(Context context, String taskId) {
        if (taskId == null || context == null) return false;
        DownloadManager downloadManager = DownloadManager.getInstance(context);
        DownloadTask task = downloadManager.runningTasks.get(taskId);
        // A running task counts only with status 2, while an id present in streamTasks or
        // pendingTasks counts whatever its status.
        return (task != null && task.status == 2) || downloadManager.streamTasks.containsKey(taskId)
                || downloadManager.pendingTasks.containsKey(taskId);
    }

    /** Pauses the download under taskId, keeping what it has for a later start under the same id. */
    public static void pauseDownload(Context context, String taskId) {
        if (taskId == null || context == null) return;
        // Unlike cancel, pause runs directly on the caller's thread without posting to the main
        // handler.
        DownloadManager.getInstance(context).pause(taskId);
    }
}

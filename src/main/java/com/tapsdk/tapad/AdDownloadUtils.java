package com.tapsdk.tapad;

import android.content.Context;

import java.io.File;

public final class AdDownloadUtils {

    /**
     * Null arguments give false. A live task is checked first, and stats are read only when no
     * task exists under taskId.
     */
    public static boolean isDownloadComplete(Context context, String taskId) {
        if (taskId == null || context == null) return false;
        DownloadManager downloadManager = DownloadManager.from(context);
        DownloadTask task = (DownloadTask) downloadManager.tasks.get(taskId);
        // 狀態 2 表示已完成
        if (task != null) {
            return task.status == 2;
        }
        DownloadStats stats = (DownloadStats) downloadManager.stats.get(taskId);
        return stats != null && stats.getStatus() == 2;
    }

    public static void cancelDownloadTask(Context context, String taskId) {
        // The cancel is posted to the main handler, so it has not yet run when this method
        // returns.
        if (taskId == null || context == null) return;
        MainHandlerHolder.get().handler.post(() -> {
            DownloadManager downloadManager = DownloadManager.from(context);
            downloadManager.cancel(taskId);
        });
    }

    public static String startWebDownload(
            Context context,
            WebDownloadInfo downloadInfo,
            DownloadManagerFactory downloadManagerFactory,
            DownloadCallback callback
    ) {
        // The id depends only on the URL's hashCode. Downloading the same URL again reuses the id,
        // and two URLs with equal hash codes share one id.
        String taskId = "web_download_" + downloadInfo.url.hashCode();
        DownloadRequest request = buildRequest(downloadInfo, downloadManagerFactory);
        if (callback != null) {
            // Subscribed before the enqueue is posted, so results for this id can reach the
            // callback. Callbacks run on the main thread, and codes not listed are ignored.
            EventBus.getInstance().subscribe(taskId, new EventBus.Listener() {
                @Override
                public void onDownloadResult(DownloadResult result) {
                    int statusCode = DownloadStateChecker.toStateCode(result.code);
                    switch (statusCode) {
                        case 5 -> {
                            File file = result.file;
                            TaskExecutors.runOnMain(() -> callback.onComplete(file));
                        }
                        case 1 -> {
                            int progress = result.retryCount;
                            TaskExecutors.runOnMain(() -> callback.onProgress(progress));
                        }
                        case 0 -> TaskExecutors.runOnMain(callback::onStart);
                        case 7 -> {
                            Exception exception = new Exception(result.errorMessage);
                            TaskExecutors.runOnMain(callback::onError);
                        }
                        case 8 -> TaskExecutors.runOnMain(callback::onCancel);
                    }
                }
            });
        }
        File targetDirectory = new File(downloadManagerFactory.directory);
        MainHandlerHolder.get().handler.post(() -> {
            DownloadManager downloadManager = DownloadManager.from(context);
            downloadManager.enqueue(taskId, request, targetDirectory);
        });
        // Returned at once; the enqueue runs later on the main thread.
        return taskId;
    }

    private static DownloadRequest buildRequest(
            WebDownloadInfo downloadInfo,
            DownloadManagerFactory downloadManagerFactory
    ) {
        DownloadRequest.Builder builder = new DownloadRequest.Builder().setTarget(Long.MAX_VALUE, downloadInfo.url);
        builder.fileName = downloadInfo.fileName;
        builder.directory = downloadManagerFactory.directory;
        // Downloads can resume a partial file and retry on failure.
        builder.resumable = true;
        builder.retryOnFailure = true;
        return builder.build();
    }
}

package com.tapsdk.tapad;

import android.content.Context;

import com.tapsdk.tapad.model.entities.AdInfo;

import java.io.File;

/**
 * Goes with one APK download: task prepares the cache directory off the main thread, and when the
 * download completes the ad's download-finish monitor URLs are pinged.
 */
public final class ApkDownloadTask implements EventBus.Listener {
    public final AdInfo adInfo;
    public final String downloadId;
    public final Thread task;
    private boolean finishReported;

    public ApkDownloadTask(Context context, AdInfo adInfo, String downloadId) {
        this.adInfo = adInfo;
        this.downloadId = downloadId;
        Context app = context.getApplicationContext();
        this.task = new Thread(() -> {
            String dir = ApkDownloadController.getCacheDir(app);
            if (dir != null) new File(dir).mkdirs();
        }, "ApkDownloadTask-" + downloadId);
    }

    @Override
    public void onDownloadResult(DownloadResult result) {
        if (DownloadStateChecker.ordinal(result.code) == 5 && !finishReported) {
            finishReported = true;
            InteractionTracker.trackAll(adInfo.downloadFinishUrls, null, null);
        }
    }
}

/*
 * Downloads one ad's APK into an app cache directory, choosing among the ad's download URLs and
 * moving on to the next one when a download times out. startDownloadFlow is the entry point. It
 * deletes a cached APK for the same app id whose name carries a different package, picks an
 * unexpired URL and checks network and free space. It then registers a task, a listener and this
 * controller under downloadId and calls startDownload. startDownload enqueues the request with
 * DownloadManager and arms a 30-second connect timeout on the main handler; the timeout handlers
 * cancel the task and go through tryNextUrl, posting a code-8 result on the EventBus when no URL
 * is left. The cache path is held in the static shortPath, resolved once and shared by all
 * instances.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.ApkUrlInfo;
import com.tapsdk.tapad.model.entities.AppInfo;

import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

public final class ApkDownloadController {
    /**
     * Creation time in epoch seconds; selectValidUrl adds relative URL expiry times to it.
     */
    public final long startTime;
    public final Context appContext;

    /**
     * Called for its side effect of resolving and caching shortPath; the returned path is
     * discarded.
     */
    public static void initCacheDir(Context context) {
        getCacheDir(context);
    }

    /**
     * Matches files whose names start with aid and end in .apk, so a null or empty aid matches
     * nothing and yields null. When several match, the last entry from listFiles is returned, and
     * listFiles gives no particular order. Any exception, including the one new File throws for a
     * null cache path, also yields null.
     */
    public static File findApkFile(Context context, final String aid) {
        String path = getCacheDir(context.getApplicationContext());
        try {
            File file = new File(path);
            if (file.exists() && file.isDirectory()) {
                File[] list = file.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String str) {
                        if (aid != null && aid.length() > 0 && str.startsWith(aid) && str.endsWith(".apk")) {
                            return true;
                        }
                        return false;
                    }
                });
                if (list != null && list.length > 0) {
                    return list[list.length - 1];
                }
                return null;
            }
            return null;
        } catch (Exception e) {
            e.getMessage();
            return null;
        }
    }



    public ApkDownloadTask apkDownloadTask;
    public DownloadListener downloadListener;
    // 当前使用的下载URL下标
    public int downloadUrlIndex = 0;
    public int retryCount = 0;  // 超时检查次数

    // 下载任务ID
    public String downloadId;
    public boolean initialized = false;
    public boolean isTimerStarted = false;
    /**
     * Chooses the limit in checkDownloadTimeout: 60 ticks when true, 30 otherwise.
     */
    public boolean extendedTimeout = false;
    public boolean isDownloadComplete = false;
    public boolean startTask = false;
    /**
     * Counts restarts at the current URL index after an extended timeout; it stays below 3 because
     * the retry needs it under 2, and tryNextUrl resets it to 0.
     */
    public int retryUrlCount = 0;

    /**
     * Kept so the pending main-handler callback can be removed: startDownload removes the old
     * connect timeout before arming a new one, and resetState removes progressCheck.
     */
    public Runnable connectTimeoutRunnable;
    public Runnable progressCheck;

    public final AdInfo adInfo;
    /**
     * Shared by every instance; it is set by the first getCacheDir call that finds a directory and
     * is not cleared in this class.
     */
    public static String shortPath;



    /**
     * 删除缓存目录下的所有Apk文件
     *
     */
    public static void clearOldApks(@NonNull Context context) {
        // Deletes every .apk in the cache directory whichever ad it belongs to, ignoring delete
        // results and exceptions; isSpaceEnough calls it when free space is short of apkSize.
        String path = getCacheDir(context.getApplicationContext());
        try {
            File file = new File(path);
            if (file.exists() && file.isDirectory()) {
                File[] listFiles = file.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File file2, String str) {
                        return str.endsWith(".apk");
                    }
                });
                if (listFiles != null) {
                    for (File file2 : listFiles) {
                        file2.delete();
                    }
                }
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    public static String getCacheDir(Context context) {
        // Resolved only while shortPath is empty. It prefers the external cache dir and falls back
        // to the external files dir. If neither exists, shortPath stays unset and the next call
        // tries again.
        if (TextUtils.isEmpty(shortPath)) {
            File externalCacheDir = context.getApplicationContext().getExternalCacheDir();
            Context applicationContext = context.getApplicationContext();
            if (externalCacheDir == null) {
                File externalFilesDir = applicationContext.getExternalFilesDir(null);
                if (externalFilesDir != null) {
                   shortPath = externalFilesDir.getAbsolutePath();
                }
            } else {
               shortPath = applicationContext.getExternalCacheDir().getAbsolutePath();
            }
        }
        return shortPath;
    }

    public static File getApkFile(@NonNull Context context, @NonNull AdInfo adInfo) {
        // Uses the same name startDownloadFlow takes as downloadId and startDownload saves under
        // shortPath, so this points at the file a started download writes.
        String str = getCacheDir(context) + File.separator + ApkFileNames.buildApkFileName(adInfo);
        return new File(str);
    }


    public ApkDownloadController(@NonNull Context context,
                                 @NonNull AdInfo adInfo) {
        this.initialized = false;
        this.startTime = System.currentTimeMillis() / 1000;
        this.retryCount = 0;
        this.isTimerStarted = false;
        this.extendedTimeout = false;
        this.isDownloadComplete = false;
        this.startTask = false;
        this.retryUrlCount = 0;


        this.adInfo = adInfo;
        // Set true by every constructor run, which lets startDownloadFlow create its
        // ApkDownloadTask.
        this.initialized = true;
        this.appContext = context.getApplicationContext();
        // 初始化缓存目录
        initCacheDir(context);
    }

    /**
     * 从多个下载URL中选择未过期的URL
     */
    public final ApkUrlInfo selectValidUrl() {
        // Scans from downloadUrlIndex onward, so URLs already passed over are not revisited, and
        // records the index of the first unexpired one.
        List<ApkUrlInfo> apkUrlInfoList = adInfo.appInfo.apkUrls;

        if (apkUrlInfoList == null || apkUrlInfoList.isEmpty()) {
            return null;
        }

        for (int i = downloadUrlIndex; i < apkUrlInfoList.size(); i++) {
            long downExpireTime = apkUrlInfoList.get(i).expireTime;
            // 小于该阈值时视为相对时长（秒），加上创建时间
            if (downExpireTime < 946656000L) {
                // For example, expireTime 3600 with startTime 1,700,000,000 gives 1,700,003,600,
                // one hour after this controller was created.
                downExpireTime = startTime + downExpireTime;
            }
            if (apkUrlInfoList.get(i) != null && downExpireTime > System.currentTimeMillis() / 1000) {
                downloadUrlIndex = i;
                return apkUrlInfoList.get(i);
            }
        }
        // null means no URL at or after downloadUrlIndex is still valid; downloadUrlIndex then
        // keeps its old value.
        return null;
    }

    /**
     * 验证已有的APK文件是否可以使用
     */
    public final boolean isValidApkFile(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        AppInfo appInfo = adInfo.appInfo;
        long prevSys = appInfo.sourceType;
        // For sourceType 2, any existing file is accepted without size or name checks.
        if (prevSys == 2) {
            return true;
        }
        long size = appInfo.apkSize;
        if (size < 0) {
            return false;
        }
        long localSize = file.length();
        // The file length must be within 9 bytes of apkSize: an expected 1,000 bytes accepts 991
        // to 1,009.
        if (Math.abs(localSize - adInfo.appInfo.apkSize) >= 10) {
            return false;
        }
        String currentAppId;
        String fileName = file.getName();
        if (!TextUtils.isEmpty(fileName)) {
            // The package is the text between the first and second underscore, so a_com.x.y_1.apk
            // yields com.x.y. Fewer than two underscores, or nothing between them, gives null.
            int firstIndex = fileName.indexOf("_");
            int lastIndex = fileName.indexOf("_", firstIndex + 1);
            if (firstIndex < 0 || lastIndex <= firstIndex) {
                currentAppId = null;
            } else {
                currentAppId = fileName.substring(firstIndex + 1, lastIndex);
                if (currentAppId.isEmpty()) {
                    currentAppId = null;
                }
            }
        } else {
            currentAppId = null;
        }
        // An ad without a packageName accepts any name; otherwise the extracted segment must match
        // it ignoring case, and a null segment fails.
        return TextUtils.isEmpty(adInfo.appInfo.packageName) || adInfo.appInfo.packageName.equalsIgnoreCase(currentAppId);
    }

    /**
     * 开始下载流程
     */
    public final void startDownload(ApkUrlInfo validUrl) {
        // 构建保存文件名
        String apkFileName =  ApkFileNames.buildApkFileName(adInfo);
        DownloadRequest.Builder builder = new DownloadRequest.Builder().setUrl(Long.MAX_VALUE, validUrl.url);
        builder.fileName = apkFileName;
        // Saves straight into shortPath, which the constructor's initCacheDir call has already
        // tried to resolve.
        builder.saveDir = shortPath;
        builder.timeoutMillis = 30000;
        builder.resumable = true;
        builder.overwrite = true;

        List<String> whitelist = UserAgentHelper.kw;
        String ua = UserAgentHelper.Holder.INSTANCE.buildUserAgent(validUrl.url);
        builder.addHeader("User-Agent", ua);

        DownloadRequest request = builder.build();

        File saveFile = new File(shortPath);

        if (!saveFile.exists()) {
            saveFile.mkdirs();
        }

        // downloadId must already be set; startDownloadFlow sets it before the first call, and
        // retries reuse it.
        DownloadManager.getInstance(appContext).enqueue(downloadId, request, saveFile);


        // Cleared before the timer is armed, so handleConnectTimeout treats this attempt as
        // unfinished until the flag is set true again.
        isDownloadComplete = false;
        // 设置连接超时检查（30秒）
        if (connectTimeoutRunnable != null) {
            // Removing the earlier runnable keeps a single connect timeout pending per controller
            // when a retry starts a new download.
            AsyncUtils.mainHandler.removeCallbacks(connectTimeoutRunnable);
        }
        connectTimeoutRunnable = () -> {
           handleConnectTimeout();
        };
        AsyncUtils.mainHandler.postDelayed(connectTimeoutRunnable, 30000);
    }

    /**
     * 处理连接超时
     */
    private void handleConnectTimeout() {
        // 超时后仍未完成，取消当前下载
        if (!isDownloadComplete && downloadId != null) {
            // Cancelling first stops the stalled attempt before tryNextUrl may start another under
            // the same downloadId.
            DownloadManager.getInstance(appContext).cancel(downloadId);
            // 尝试下一个URL
            if (!tryNextUrl()) {
                //下载失败
                Exception throwable = new RuntimeException("Connection timeout");
                // Only reached when tryNextUrl finds no further URL, so subscribers of downloadId
                // receive this code-8 error once every URL is used up.
                DownloadResult  result = new DownloadResult(new DownloadResult.DownloadResultBuilder(8, downloadId)
                        .setError(throwable, 0, "Connection timeout, no more URLs"));
                EventBus.getInstance().post(result);
            }
        }
    }

    /**
     * 尝试下一个URL
     */
    public final boolean tryNextUrl() {
        // Advances past the current URL before selecting, so tryNextUrl never retries the same
        // index; selectValidUrl may then skip further expired entries.
        downloadUrlIndex++;
        ApkUrlInfo validUrl = selectValidUrl();
        if (validUrl != null && !TextUtils.isEmpty(validUrl.url)) {
            // Restores the same-URL retry budget that checkDownloadTimeout spends.
            retryUrlCount = 0;
            if (downloadId != null) {
                int value = adInfo.appInfo.apkUrls != null ? adInfo.appInfo.apkUrls.size() : 0;
                // Posts a code-5 result before the new attempt starts, and only when an id exists.
                DownloadResult result = new DownloadResult(new DownloadResult.DownloadResultBuilder(5, downloadId));
                EventBus.getInstance().post(result);
            }
            startDownload(validUrl);
            return true;
        }
        return false;
    }

    /**
     * 检查下载超时
     */
    private void checkDownloadTimeout() {
        // Each call is one tick, scheduled one second after the previous one, so the limits of 30
        // and 60 ticks are roughly 30 and 60 seconds.
        if (!isTimerStarted) return;

        retryCount++;
        boolean isExtended = extendedTimeout;
        int maxCount = isExtended ? 60 : 30;

        //大于超时的秒数  直接尝试其他下载链接
        if (retryCount > maxCount) {
            if (downloadId != null) {
                // 取消当前下载任务并释放资源
                DownloadManager manager = DownloadManager.getInstance(appContext);
                // Removing the task from the manager's map comes first. A parallel task is flagged
                // cancelled, its listener told, and its executor interrupted; otherwise a stream
                // task with the same id is looked up.
                DownloadTask parallelTask = manager.runningTasks.remove(downloadId);
                if (parallelTask != null) {
                    parallelTask.cancelled.set(true);
                    parallelTask.status = 6;
                    if (parallelTask.listener != null) parallelTask.listener.onCanceled(parallelTask.progressInfo);
                    ExecutorService executor = parallelTask.executor;
                    if (executor != null) {
                        executor.shutdownNow();
                    }
                } else {
                    StreamDownloadTask streamTask = manager.streamTasks.remove(downloadId);
                    if (streamTask != null) {
                        // Flags change under the task's lock, while the stream, file and
                        // connection are closed afterwards, each in its own try so one failure
                        // does not skip the rest.
                        synchronized (streamTask.lock) {
                            streamTask.canceled.set(true);
                            streamTask.running = false;
                            streamTask.status = 6;
                        }
                        InputStream inputStream = streamTask.inputStream;
                        RandomAccessFile outputFile = streamTask.outputFile;
                        HttpURLConnection connection = streamTask.connection;
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (Exception ignored) {
                            }
                        }
                        if (outputFile != null) {
                            try {
                                outputFile.close();
                            } catch (Exception ignored) {
                            }
                        }
                        if (connection != null) {
                            try {
                                connection.disconnect();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
            }

            // Stops the periodic check and clears the counters and extendedTimeout before
            // retrying, which is why isExtended was read beforehand.
            resetState();
            // 切换URL重试
            if (isExtended && retryUrlCount < 2) {
                // Starts from the unchanged downloadUrlIndex, so the same URL is retried while it
                // is unexpired, at most twice before moving on.
                ApkUrlInfo validUrl = selectValidUrl();
                if (validUrl != null && !TextUtils.isEmpty(validUrl.url)) {
                    retryUrlCount++;
                    if (downloadId != null) {
                        DownloadResult result = new DownloadResult(new DownloadResult.DownloadResultBuilder(5, downloadId));
                        EventBus.getInstance().post(result);
                    }
                    startDownload(validUrl);
                    return;
                }
            }

            // 尝试切换到下一个URL
            if (!tryNextUrl()) {
                //下载失败
                Exception throwable = new RuntimeException("Download timeout");
                DownloadResult result = new DownloadResult(new DownloadResult.DownloadResultBuilder(8, downloadId)
                        .setError(throwable, 0, "Download timeout, no more URLs"));
                EventBus.getInstance().post(result);
            }
        } else {
            // 继续定时检查
            scheduleTimeoutCheck();
        }
    }

    /**
     * 重置状态
     */
    public final void resetState() {
        isTimerStarted = false;
        retryCount = 0;
        extendedTimeout = false;
        if (progressCheck != null){
            AsyncUtils.mainHandler.removeCallbacks(progressCheck);
        }
    }

    public final void scheduleTimeoutCheck() {
        progressCheck = () -> {
            checkDownloadTimeout();
        };
        AsyncUtils.mainHandler.postDelayed(progressCheck, 1000);
    }


    public final void startDownloadFlow() {
        // For sources other than 2, a cached APK found by app id is deleted when the package
        // segment in its name differs from the ad's package. A name with fewer than two
        // underscores leaves str empty and the file is kept.
        if (adInfo.appInfo.sourceType != 2
        ) {
            File file = findApkFile(AppContextHolder.appContext, adInfo.appInfo.appId);

            if (file != null) {
                String fileName = file.getName();
                String str = "";
                int firstIndex = fileName.indexOf("_");
                int lastIndex = fileName.indexOf("_", firstIndex + 1);

                if (firstIndex < lastIndex) {
                    str = fileName.substring(firstIndex + 1, lastIndex);
                }

                if (str.length() > 0 && !str.equals(adInfo.appInfo.packageName)) {
                    try {
                        file.delete();
                    } catch (Exception e) {
                        Objects.toString(e.getCause());
                    }
                }
            }
        }

        //选择可用的下载URL
        ApkUrlInfo validUrl = selectValidUrl();

        //若无可用下载URL或无网络，则直接返回
        if (validUrl == null
                || TextUtils.isEmpty(validUrl.url)
                || TextUtils.isEmpty(getCacheDir(appContext))
                || !DeviceInfoUtils.isNetworkAvailable(appContext)) {
            // Returns without posting any event when there is no usable URL, cache path or
            // network.
            return;
        }

        //检查存储空间是否足够
        Pair<Boolean, Long> spaceCheckResult = isSpaceEnough();

        // When space stays short, the flow also ends here without an event.
        if (spaceCheckResult.first) {

            // downloadId is the same string as the saved file name.
            downloadId = ApkFileNames.buildApkFileName(adInfo);
            // The task and listener are created once per controller. A repeated call only
            // re-registers the controller and starts a new download.
            if (initialized && apkDownloadTask == null) {
                apkDownloadTask = new ApkDownloadTask(appContext, adInfo, downloadId);
                apkDownloadTask.task.start();
                EventBus.getInstance().subscribe(downloadId, apkDownloadTask);
            }

            if (downloadListener == null) {
                downloadListener = new DownloadListener(this);
                EventBus.getInstance().subscribe(downloadId, downloadListener);
            }

            // Registers this controller in DownloadMgr under downloadId before the download
            // starts.
            DownloadMgr.InstanceHolder.INSTANCE.appdownloadControllers.put(downloadId, this);
            startDownload(validUrl);
        }

    }

    /**
     * 检查存储空间是否足够
     * 比较可用空间与所需空间，空间足够返回true
     */
    private Pair<Boolean, Long> isSpaceEnough() {
        boolean storageSufficient;

        long availableBytes;
        try {
            // Free bytes are available blocks times block size; for example, 1,000 blocks of 4,096
            // bytes give 4,096,000. If StatFs throws, the first value of
            // DeviceInfoUtils.getStorageSizes is used.
            StatFs stat = new StatFs(getCacheDir(appContext));
            long blockSizeLong = stat.getBlockSizeLong();
            long availableBlocksLong = stat.getAvailableBlocksLong();
            availableBytes = availableBlocksLong * blockSizeLong;
        } catch (Throwable unused) {
            availableBytes = DeviceInfoUtils.getStorageSizes()[0];
        }
        // sourceType 2 always passes and a negative apkSize always fails. Only a real shortfall
        // triggers clearOldApks and a second measurement.
        if (adInfo.appInfo.sourceType == 2) {
            storageSufficient = true;
            // 检查apkSize是否有效
        } else if (adInfo.appInfo.apkSize < 0) {
            storageSufficient = false;
        } else if (availableBytes >= adInfo.appInfo.apkSize) {
            storageSufficient = true;
        } else {
            clearOldApks(appContext);
            // 重新获取空间
            try {
                StatFs stat = new StatFs(getCacheDir(appContext));
                long blockSizeLong = stat.getBlockSizeLong();
                availableBytes = stat.getAvailableBlocksLong() * blockSizeLong;

            } catch (Throwable unused) {
                availableBytes = DeviceInfoUtils.getStorageSizes()[0];
            }
            storageSufficient = availableBytes >= adInfo.appInfo.apkSize;
        }

        // The second value is the free space measured last, after any cleanup.
        return new Pair<>(storageSufficient, availableBytes);
    }



}

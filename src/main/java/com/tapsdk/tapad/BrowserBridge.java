/*
 * Drives a bottom download bar for files that a web page hands over, from request through install
 * or open. beginTask resets the state and, for an APK whose package is already installed, launches
 * that app. Otherwise enqueueDownload looks for a finished copy on an IO thread and posts the
 * outcome to onDownloadFinished on the main thread, which either installs or opens the file or
 * enqueues a download and shows the bar. The state, downloadId and downloadTask fields are shared
 * by those callbacks and the bar's click handlers. The lazily built downloader is guarded by the
 * object's lock because both threads reach it. After release, destroyed makes later callbacks
 * return early.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.tapsdk.tapad.stub.activity.Stub_Install_or_OpenApp_Translucent_Activity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

public final class BrowserBridge {

    public final Context context;
    /**
     * Trackers are copied in at construction; reportEvent sends to all of them and does nothing
     * when the list is empty.
     */
    public final ArrayList eventTrackers = new ArrayList<>();
    /**
     * Main-looper handler for the delayed bar hide and the install timeout task.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final String adSlotId;
    public final String creativeId;
    public final AdType adType;
    public final String packageName;
    public final String appName;
    public final String apkMd5;
    /**
     * APK size from the ad, preferred over the browser's reported length when positive.
     */
    public final long fileSize;
    /**
     * Passed as the request's checkMode for APK tasks when zero or more; a negative value leaves
     * the builder default.
     */
    public final int threadCount;

    public final View bottomBar;
    public final ProgressBar progressBar;
    public final ImageView stateIcon;
    public final TextView fileNameText;
    public final TextView fileSizeText;

    /**
     * Created lazily by whichever thread first needs it, always inside synchronized(this), with a
     * DownloadStatusListener bound to this object.
     */
    public DownloadManager downloader;

    /**
     * Identity of the current task; onDownloadFinished drops results whose task is no longer this
     * exact object.
     */
    public DownloadTaskInfo downloadTask;
    public DownloadRequest downloadRequest;
    public TimeoutTask timeoutTask;

    /**
     * -1 means nothing is enqueued; enqueue results of zero or less are treated as failure.
     */
    public int downloadId = -1;
    public int state = 1; // 1=idle，2=下载中，3=暂停，4=失败，5=下载完成
    /**
     * Set only by release and never cleared.
     */
    public boolean destroyed = false;
    public boolean ready = false;

    public BrowserBridge(final Activity activity, final FrameLayout container, final ArrayList trackers, final String adSlotId, final String creativeId, final AdType adType, final String packageName, final String appName, final String apkMd5, final long apkFileSize, final int downloadThreadCount) {
        // Only the application context is kept; the activity serves just to inflate the bar.
        context = activity.getApplicationContext();
        if (trackers != null) eventTrackers.addAll(trackers);
        this.adSlotId = adSlotId;
        this.creativeId = creativeId;
        this.packageName = packageName != null ? packageName : "";
        this.appName = appName != null ? appName : "";
        this.apkMd5 = apkMd5 != null ? apkMd5 : "";
        this.fileSize = apkFileSize;
        this.threadCount = downloadThreadCount;
        this.adType = adType;

        final LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflated without attaching, then added with bottom gravity so it spans the container's
        // width at the bottom.
        bottomBar = inflater.inflate(R.layout.tapad_webview_bottom_downloading, container, false);

        final FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        container.addView(bottomBar, barParams);
        bottomBar.setVisibility(View.GONE);
        bottomBar.setBackgroundColor(Color.WHITE);
        // 设置最小高度为 70dp
        bottomBar.setMinimumHeight(getBottomBarHeight());

        // 监听容器的 window insets，更新底部栏的边距
        bindWindowInsets(container);

        // The views may be missing from the layout, which is why later uses check for null.
        progressBar = bottomBar.findViewById(R.id.download_progress);
        final ImageView closeIcon = bottomBar.findViewById(R.id.download_close_icon);
        stateIcon = bottomBar.findViewById(R.id.download_state_icon);
        fileNameText = bottomBar.findViewById(R.id.download_file_name_text);
        fileSizeText = bottomBar.findViewById(R.id.download_file_size_text);

        if (closeIcon != null) {
            closeIcon.setOnClickListener(v -> onCloseClicked(v));
        }
        if (stateIcon != null) {
            stateIcon.setOnClickListener(v -> onBarClicked(v));
        }
    }

    /**
     * Later callbacks see destroyed and return, the pending install timeout is dropped, and the
     * downloader loses its status listener before being shut down on an IO thread. The reference
     * is read under the lock because enqueueDownload may be creating it at the same time.
     */
    public final void release() {
        destroyed = true;
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }
        final DownloadManager manager;
        synchronized (this) {
            manager = downloader;
        }
        if (manager != null) {
            manager.setStatusListener(null);
            AsyncUtils.executeIo(manager::shutdown);
        }
    }

    public final void beginTask(final String url, final String userAgent, final String contentDisposition, final String mimeType, final long contentLength) {
        // A null or empty URL, or a call after release, does nothing.
        if (destroyed || TextUtils.isEmpty(url)) return;
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }
        final int oldId = downloadId;

        // 下载中或已暂停的旧任务先取消
        if (oldId > 0 && (state == 2 || state == 3)) {
            final DownloadManager manager = downloader;
            if (manager != null) {
                manager.cancel(oldId);
            }
        }
        // 构建当前任务信息
        downloadTask = new DownloadTaskInfo(url, userAgent, contentDisposition, mimeType, contentLength);
        downloadRequest = null;
        ready = false;
        downloadId = -1;
        state = 1; // idle
        if (bottomBar != null) bottomBar.setVisibility(View.GONE);

        // An APK whose package is already installed is not downloaded again: its launch intent is
        // started instead and the method returns. A missing launch intent is skipped silently; a
        // failure to start it is reported.
        if (downloadTask.isApkTask()) {
            final String url2 = downloadTask.url;
            // 已安装 -> 打开
            if (!TextUtils.isEmpty(packageName) && PackageChecker.isInstalled(context, packageName)) {
                reportEvent(url2, null);
                try {
                    Intent i = context.getPackageManager().getLaunchIntentForPackage(packageName);
                    if (i != null) {
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);
                    }
                } catch (Throwable t) {
                    final HashMap<String, Object> ctx = new HashMap<>();
                    ctx.put("source", "WebViewDownloadController");
                    ctx.put("package_name", packageName);
                    InternalErrorReporter.report(TrackEvent.FAIL_TO_START_ACTION_VIEW, t, ctx);
                }
                return;
            }
        }

        // The captured task lets the later main-thread result be matched against downloadTask,
        // even if beginTask runs again meanwhile.
        final DownloadTaskInfo captured = downloadTask;
        // 入队阶段放入 IO 线执行，避免在主线程 I/O
        AsyncUtils.executeIo(() -> enqueueDownload(captured));
    }

    /**
     * Runs on an IO thread. It builds the request, checks for a finished copy before any network
     * work, and posts the found file, or null, to the main thread.
     */
    private void enqueueDownload(final DownloadTaskInfo task) {
        final DownloadRequest.Builder builder = new DownloadRequest.Builder().setUrl(Long.MAX_VALUE, task.url);
        final String requestFileName;
        // A cache name built from package, MD5 and app name is used only when all three are known
        // for an APK; otherwise the browser's file name is kept.
        if (task.isApkTask()
                && !TextUtils.isEmpty(packageName)
                && !TextUtils.isEmpty(apkMd5)
                && !TextUtils.isEmpty(appName)) {
            requestFileName = CacheFiles.apkFileName(packageName, apkMd5, appName);
        } else {
            requestFileName = task.fileName;
        }
        builder.fileName = requestFileName;
        builder.saveDir = CacheFiles.primaryDir(context).getAbsolutePath();
        builder.useCache = true;
        builder.resumable = true;

        // Big File 参数透传
        long expectedSize = 0L;
        // Example: an APK task with fileSize 5000000 sends 5000000 even if the browser reported 0.
        // A non-APK task sends the browser's length. A size of zero or less is not set at all.
        if (task.isApkTask() && fileSize > 0L) {
            expectedSize = fileSize;
        } else {
            expectedSize = task.fileSize;
        }
        if (expectedSize > 0L) {
            builder.fileSize = expectedSize;
        }
        if (task.isApkTask()) {
            if (!TextUtils.isEmpty(apkMd5)) {
                builder.md5 = apkMd5;
            }
            // The landing page's apkVerifyType (1 skips the MD5 check); a negative value keeps the
            // builder's default.
            if (threadCount >= 0) {
                builder.checkMode = threadCount;
            }
        }
        if (!TextUtils.isEmpty(task.userAgent)) {
            builder.addHeader("User-Agent", task.userAgent);
        }

        final DownloadRequest request = builder.build();

        final DownloadManager manager;
        synchronized (this) {
            // A release that happened while the request was being built stops here, before any
            // downloader is created.
            if (destroyed) return;
            if (downloader == null) {
                downloader = new DownloadManager(context, DownloadManager.defaultConfig());
                downloader.setStatusListener(new DownloadStatusListener(this));
            }
            manager = downloader;
        }
        // The downloader's own completed-file lookup comes first; only APK tasks fall back to
        // scanning the cache directories by package name.
        File local = manager.findCompletedFile(request);
        if (local == null && task.isApkTask()) {
            local = findExistingApk(request);
        }
        final File resolvedFile = local;
        AsyncUtils.runOnMain(() -> onDownloadFinished(task, request, resolvedFile));
    }

    /**
     * Sends one interaction to every tracker with a timestamp, the URL (empty for null) and
     * interaction type 1; event_type is added only when given.
     */
    public final void reportEvent(final String url, final Integer eventType) {
        if (eventTrackers.isEmpty()) return;
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("timestamp", String.valueOf(System.currentTimeMillis()));
        params.put("inner_browser_action_url", url != null ? url : "");
        params.put("interaction_type", String.valueOf(1));
        if (eventType != null) {
            params.put("event_type", String.valueOf(eventType));
        }
        InteractionTracker.trackAll(eventTrackers, params, null);
    }

    private void onDownloadFinished(final DownloadTaskInfo task, final DownloadRequest request, final File file) {
        // A result for a task other than the current one is dropped, for example one from an
        // earlier beginTask call or a task cleared by the close button.
        if (destroyed || downloadTask != task) {
            return;
        }
        downloadRequest = request;
        // A local file skips the network: the bar is hidden and event 18 reported, then an APK
        // goes to install and any other file is opened.
        if (file != null && file.exists()) {
            reportEvent(task.url, null);
            // If the file has gone since the first check, the normal download path runs instead.
            if (destroyed || !file.exists()) {
                startDownload();
                return;
            }
            state = 1; // idle 复位
            if (bottomBar != null) bottomBar.setVisibility(View.GONE);
            reportEvent(downloadTask != null ? downloadTask.url : "", 18);
            if (downloadTask != null && downloadTask.isApkTask()) {
                scheduleInstall(file);
            } else {
                openFile(file);
            }
            return;
        }
        // No local file, so the bar is shown and the request enqueued, keeping its id for pause,
        // resume and cancel.
        if (!destroyed && downloadTask != null && downloadRequest != null) {
            showDownloadingState();
            reportEvent(downloadTask.url, null);
            final DownloadManager manager;
            synchronized (this) {
                if (downloader == null) {
                    downloader = new DownloadManager(context, DownloadManager.defaultConfig());
                    downloader.setStatusListener(new DownloadStatusListener(this));
                }
                manager = downloader;
            }
            downloadId = manager.enqueue(downloadRequest);

            // State 4 lets a later tap on the state icon retry the same request.
            if (downloadId <= 0 && !destroyed) {
                // 启动失败，视为错误状态
                state = 4;
                if (fileSizeText != null) {
                    fileSizeText.setText(context.getString(R.string.tapad_dirichlet_download_error));
                }
                if (stateIcon != null) {
                    stateIcon.setImageResource(R.drawable.tapad_webview_downloading_pause_icon);
                }
            }
        }
    }

    /**
     * Cancels a running or paused download and clears the task, so a pending result for it is
     * ignored by onDownloadFinished; the install timeout is dropped too.
     */
    private void onCloseClicked(final View view) {
        if (downloadId > 0 && (state == 2 || state == 3) && downloader != null) {
            downloader.cancel(downloadId);
        }
        downloadTask = null;
        downloadRequest = null;
        downloadId = -1;
        state = 1;
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }
        if (bottomBar != null) bottomBar.setVisibility(View.GONE);
    }

    private void onBarClicked(final View view) {
        // Running (2) pauses, paused (3) resumes and failed (4) re-enqueues the same request; taps
        // in idle (1) or finished (5) state do nothing.
        if (destroyed || downloadTask == null) return;

        // 下载进行中 -> 暂停
        if (state == 2 && downloadId > 0) {
            // Without a downloader there is nothing to pause, so the state stays unchanged.
            if (downloader == null) return;
            downloader.pause(downloadId);
            state = 3;
            if (fileSizeText != null) fileSizeText.setText(context.getString(R.string.tapad_dirichlet_download_paused));
            if (stateIcon != null) stateIcon.setImageResource(R.drawable.tapad_webview_downloading_pause_icon);
            return;
        }

        // 已暂停 -> 继续
        if (state == 3 && downloadId > 0) {
            if (downloader == null) return;
            downloader.resume(downloadId);
            state = 2;
            if (stateIcon != null) stateIcon.setImageResource(R.drawable.tapad_webview_downloading_icon);
            return;
        }

        // 失败(4) -> 重新开始下载
        if (state == 4) {
            showDownloadingState();
            final DownloadManager manager;
            synchronized (this) {
                if (downloader == null) {
                    downloader = new DownloadManager(context, DownloadManager.defaultConfig());
                    downloader.setStatusListener(new DownloadStatusListener(this));
                }
                manager = downloader;
            }
            // The retry gets a fresh id; a second failure returns the bar to the error look.
            downloadId = manager.enqueue(downloadRequest);
            if (downloadId <= 0) {
                state = 4;
                if (fileSizeText != null) fileSizeText.setText(context.getString(R.string.tapad_dirichlet_download_error));
                if (stateIcon != null) stateIcon.setImageResource(R.drawable.tapad_webview_downloading_pause_icon);
            }
        }
    }

    public final void startDownload() {
        // Needs both downloadTask and downloadRequest, which onDownloadFinished sets, and does
        // nothing after release.
        if (destroyed || downloadTask == null || downloadRequest == null) {
            return;
        }

        showDownloadingState();
        reportEvent(downloadTask.url, null);

        final DownloadManager manager;
        synchronized (this) {
            if (downloader == null) {
                downloader = new DownloadManager(context, DownloadManager.defaultConfig());
                downloader.setStatusListener(new DownloadStatusListener(this));
            }
            manager = downloader;
        }

        downloadId = manager.enqueue(downloadRequest);

        if (downloadId <= 0 && !destroyed) {
            state = 4;
            if (fileSizeText != null) {
                fileSizeText.setText(context.getString(R.string.tapad_dirichlet_download_error));
            }
            if (stateIcon != null) {
                stateIcon.setImageResource(R.drawable.tapad_webview_downloading_pause_icon);
            }
        }
    }

    public final void hideBarDelayed(final int downloadIdSnapshot) {
        // Hides the bar 300 ms later only if state is then 5 and downloadId still equals the
        // snapshot. Example: with snapshot 7, a new task enqueued as 8 in between keeps its bar.
        handler.postDelayed(() -> hideBarIfState(downloadIdSnapshot), 300L);
    }

    private void hideBarIfState(final int downloadIdSnapshot) {
        if (destroyed) return;
        if (state == 5 && downloadId == downloadIdSnapshot) {
            state = 1;
            downloadId = -1;
            if (bottomBar != null) bottomBar.setVisibility(View.GONE);
        }
    }

    public final void openFile(final File file) {
        try {
            Uri uri;
            // getUriForFile throws when no matching file provider path covers the file; that
            // failure lands in the catch and is reported.
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".com.tds.ad.fileprovider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The read grant lets the receiving app open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // With no MIME type from the browser, the file provider's type of the file is used. A
            // failure to start the viewer is reported, never thrown.
            final String type = (downloadTask != null && !TextUtils.isEmpty(downloadTask.mimeType)) ? downloadTask.mimeType : context.getContentResolver().getType(uri);
            intent.setDataAndType(uri, type);
            context.startActivity(intent);
        } catch (Throwable throwable) {
            HashMap<String, Object> ctx = new HashMap<>();
            ctx.put("source", "WebViewDownloadController");
            InternalErrorReporter.report(TrackEvent.FAIL_TO_START_ACTION_VIEW, throwable, ctx);
        }
    }

    public final void scheduleInstall(final File file) {
        // Reports event 8 at once, reads the APK's package name off the main thread, then hands it
        // to launchInstaller on the main thread.
        reportEvent(downloadTask != null ? downloadTask.url : "", 8);
        AsyncUtils.executeIo(() -> prepareInstall(file));
    }

    private void prepareInstall(final File file) {
        final String packageName = ApkInfoReader.readPackageName(context, file);
        AsyncUtils.runOnMain(() -> launchInstaller(packageName, file));
    }

    private void launchInstaller(final String installedPackageName, final File file) {
        if (destroyed) {
            return;
        }
        // The package read from the APK wins over the configured one; tracking parameters exist
        // only when one of them is known, so install errors are reported only then.
        final String packageToLaunch = !TextUtils.isEmpty(installedPackageName) ? installedPackageName : packageName;

        AdTrackParams trackParams = null;
        if (!TextUtils.isEmpty(packageToLaunch)) {
            trackParams = new AdTrackParams(adSlotId, null, creativeId, null, packageToLaunch, !TextUtils.isEmpty(appName) ? appName : (downloadTask != null ? downloadTask.fileName : null), null, file.length(), 0, adType, null, null, null, null);
        }

        AdType adType = this.adType;
        if (adType == null) {
            adType = AdType.InterstitialAd;
        }
        // The install screen starts only when InstallClickGuard accepts the current
        // elapsed-realtime time; the timeout task below is armed either way.
        if (InstallClickGuard.shouldHandle(SystemClock.elapsedRealtime())) {
            Context appContext = null;
            // The holder's context is preferred over this object's own.
            if (AppContextHolder.appContext != null) {
                appContext = AppContextHolder.appContext.getApplicationContext();
            } else if (context != null) {
                appContext = context.getApplicationContext();
            }
            if (appContext != null) {
                try {
                    // The navigation handler gets its turn before the install activity starts; a
                    // failure in either is caught together.
                    NavigationHandler postAdNavigationHandler = NavigationHandlerHolder.getInstance();
                    if (postAdNavigationHandler != null) {
                        HashMap<String, Object> ctx = new HashMap<>();
                        ctx.put("intermediate_page_required", 1);
                        ctx.put("src", "install");
                        postAdNavigationHandler.handleNavigationIfEligible(appContext, ctx);
                    }
                    final Intent intent = Stub_Install_or_OpenApp_Translucent_Activity.createIntent(appContext, file, trackParams, adType);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appContext.startActivity(intent);
                } catch (Throwable throwable) {
                    String errorMessage = throwable.getMessage();
                    if (trackParams != null) {
                        if (errorMessage == null) {
                            errorMessage = "unknown";
                        }
                        AdTrackReporter.reportInstallError(trackParams, adType, 0, errorMessage, "open_container_fail", "install_controller");
                    }
                }
            }
        }

        // At most one timeout is pending: an earlier one is cancelled before a new 3-second one is
        // posted.
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }

        if (!TextUtils.isEmpty(packageToLaunch)) {
            final TimeoutTask task = new TimeoutTask(BrowserBridge.this, packageToLaunch);
            timeoutTask = task;
            handler.postDelayed(task, 3000L);
        }
    }


    /**
     * An attached container is asked to dispatch insets now; otherwise an attach-state listener is
     * added instead.
     */
    public final void bindWindowInsets(final FrameLayout container) {

        container.setOnApplyWindowInsetsListener((view, insets) -> onApplyWindowInsets(view, insets)
        );

        if (container.isAttachedToWindow()) {
            container.requestApplyInsets();
        } else {
            container.addOnAttachStateChangeListener(new ApplyInsetsOnAttachListener());
        }
    }

    private WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {

        final int left = insets.getSystemWindowInsetLeft();
        final int right = insets.getSystemWindowInsetRight();
        final int bottom = insets.getSystemWindowInsetBottom();

        // Margins copy the system window insets, clamped at zero, and the params are reassigned
        // only on a change. The insets are returned unconsumed, so other children still see them.
        // Example: a bottom inset of 48 px gives bottomMargin 48, which lifts the bar above it.
        final ViewGroup.LayoutParams lp = bottomBar.getLayoutParams();
        if (lp instanceof FrameLayout.LayoutParams) {
            final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) lp;
            final int newLeft = Math.max(0, left);
            final int newRight = Math.max(0, right);
            final int newBottom = Math.max(0, bottom);
            if (params.leftMargin != newLeft || params.rightMargin != newRight || params.bottomMargin != newBottom) {
                params.leftMargin = newLeft;
                params.rightMargin = newRight;
                params.bottomMargin = newBottom;
                bottomBar.setLayoutParams(params);
            }
        }
        return insets;
    }

    public final int getBottomBarHeight() {
        // 70dp
        final float density = context.getResources().getDisplayMetrics().density;
        // At density 2.75: 70 × 2.75 + 0.5 = 193, truncated to 193 px.
        return (int) (70 * density + 0.5f);
    }

    public final void showDownloadingState() {
        // Applies the running look: state 2, bar visible and on top, progress 0, the browser's
        // file name, and its size when known, else empty text.
        state = 2; // downloading
        if (bottomBar != null) {
            bottomBar.setVisibility(View.VISIBLE);
            // 确保在父容器中处于最上层，避免被遮挡
            bottomBar.bringToFront();
        }
        if (fileNameText != null && downloadTask != null) fileNameText.setText(downloadTask.fileName);
        if (fileSizeText != null) {
            if (downloadTask != null) {
                final long size = downloadTask.fileSize;
                fileSizeText.setText(size > 0 ? formatBytes(size) : "");
            }
        }
        if (progressBar != null) progressBar.setProgress(0);
        if (stateIcon != null) stateIcon.setImageResource(R.drawable.tapad_webview_downloading_icon);
    }

    /**
     * A fixed locale keeps the decimal point steady. 512 gives 512B, 1536 gives 1.5KB, 3145728
     * gives 3.00MB, and zero or less gives an empty string.
     */
    public static String formatBytes(final long bytes) {
        if (bytes <= 0) return "";
        final long KB = 1024;
        final long MB = 1024 * KB;
        if (bytes < KB) return bytes + "B";
        if (bytes < MB) return String.format(Locale.CHINA, "%.1fKB", bytes / 1024.0);
        return String.format(Locale.CHINA, "%.2fMB", bytes / 1024.0 / 1024.0);
    }

    public final File findExistingApk(final DownloadRequest request) {
        // Without a configured package name there is nothing to match, so no scan is done.
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }
        final ArrayList<File> searchDirs = new ArrayList<>();
        final HashSet<String> visitedPaths = new HashSet<>();
        // 仅扫描 CacheFiles 统一返回的目录
        final File mainDir = CacheFiles.primaryDir(context);
        // Directories are deduplicated by canonical path, falling back to the absolute path, so a
        // directory reached twice is scanned once.
        try {
            if (visitedPaths.add(mainDir.getCanonicalPath())) {
                searchDirs.add(mainDir);
            }
        } catch (Throwable ignore) {
            if (visitedPaths.add(mainDir.getAbsolutePath())) {
                searchDirs.add(mainDir);
            }
        }
        for (File dir : CacheFiles.extraDirs(context)) {
            if (dir == null) {
                continue;
            }
            try {
                if (visitedPaths.add(dir.getCanonicalPath())) {
                    searchDirs.add(dir);
                }
            } catch (Throwable ignore) {
                if (visitedPaths.add(dir.getAbsolutePath())) {
                    searchDirs.add(dir);
                }
            }
        }
        for (File dir : searchDirs) {
            // Names are matched case-insensitively, so Game.APK counts; a directory that cannot be
            // listed is skipped.
            File[] files = dir.listFiles((d, name) -> name != null && name.toLowerCase(Locale.US).endsWith(".apk"));
            if (files == null) {
                continue;
            }
            for (File file : files) {
                String apkPackage = null;
                try {
                    apkPackage = ApkInfoReader.readPackageName(context, file);
                } catch (Throwable ig) {
                    apkPackage = null;
                }
                // A file whose package cannot be read gets null here and never matches.
                if (!packageName.equals(apkPackage)) {
                    continue;
                }
                DownloadManager manager;
                synchronized (this) {
                    if (downloader == null) {
                        downloader = new DownloadManager(context, DownloadManager.defaultConfig());
                        downloader.setStatusListener(new DownloadStatusListener(this));
                    }
                    manager = downloader;
                }
                // The first file of the right package that verifyFile accepts with status 0 is
                // returned; other copies are passed over.
                final int status = manager.verifyFile(request, file);
                if (status == 0) {
                    return file;
                }
            }
        }
        return null;
    }

}

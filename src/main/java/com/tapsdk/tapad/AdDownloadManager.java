/*
 * Keeps one download session per APK file name and moves it through the TimerState machine. The
 * async entry points post start, pause, resume and cancel onto the main handler. startDownload
 * first checks for an APK that is already valid; otherwise startTask creates a session, an
 * ApkDownloadController and an EventBus subscription, all under the same key. Results from that
 * subscription come back through onDownloadResult, which updates the session's timer, state and
 * retry count and sends tracking reports. Pause and resume act on the shared DownloadManager's
 * running and pending task maps by the controller's download id. Each state change to a different
 * value is posted to the registered DownloadCallback, when one is set, on the main thread.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.ApkUrlInfo;
import com.tapsdk.tapad.model.entities.AppInfo;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Objects;

public final class AdDownloadManager {
    /**
     * Holds the application context weakly; once it has been cleared, startDownload and startTask
     * return without doing anything.
     */
    public final WeakReference<Context> context;


    /** 统一的状态机 */
    public enum TimerState {
        /**
         * startDownload ignores STARTING, DOWNLOADING and COMPLETED sessions, and resumeDownload
         * acts only on PAUSED and FAILED ones.
         */
        IDLE, STARTING, DOWNLOADING, PAUSED, COMPLETED, FAILED, CANCELED
    }

    public final TaskInfoProvider taskProvider;

    /**
     * Sessions are keyed by ApkFileNames.buildApkFileName(adInfo), and the same key names the
     * EventBus subscription, so cancelDownload can clear both together. It is a plain HashMap, and
     * the async entry points touch it from the main handler.
     */
    public final HashMap<String, AdTimingSession> tasks = new HashMap<>();
    /**
     * Read once per notification into a local, so a later reassignment does not affect a runnable
     * that is already posted.
     */
    public volatile DownloadCallback callback;

    /** The shared manager the web-download sheet creates; directory is where its files go. */
    public static volatile AdDownloadManager instance;
    public final String directory;

    public AdDownloadManager(@NonNull Context context) {
        this.context = new WeakReference<>(context.getApplicationContext());
        this.directory = CacheFiles.primaryDir(context).getAbsolutePath();

        // The lookup serves the tracking calls. It returns the session's AdInfo, or null when no
        // session is stored, and its AdType, or InterstitialAd when no session is stored. Each
        // report below is sent only when getAdInfo finds a session.
        this.taskProvider = new TaskInfoProvider(new TaskInfoProvider.Lookup() {
            @Nullable
            public final AdInfo getAdInfo(@NonNull String key) {
                final AdTimingSession session = AdDownloadManager.this.tasks.get(key);
                return session != null ? session.adInfo : null;
            }

            @NonNull
            public final AdType getAdType(@NonNull String key) {
                final AdTimingSession session = AdDownloadManager.this.tasks.get(key);
                return session != null ? session.adType : AdType.InterstitialAd;
            }
        });
    }

    /**
     * Each async entry point posts to the main handler and returns at once, so the operations run
     * in the order they were posted.
     */
    public final void startDownloadAsync(@NonNull AdInfo info, @NonNull AdType adType) {
        AsyncUtils.mainHandler.post(() -> startDownload(info, adType));
    }

    public final void pauseDownloadAsync(@NonNull AdInfo info) {
        AsyncUtils.mainHandler.post(() -> pauseDownload(info));
    }

    public final void resumeDownloadAsync(@NonNull AdInfo info) {
        AsyncUtils.mainHandler.post(() -> resumeDownload(info));
    }

    public final void cancelDownloadAsync(@NonNull AdInfo info) {
        AsyncUtils.mainHandler.post(() -> cancelDownload(info));
    }

    public interface DownloadCallback {
    }

    private void startDownload(AdInfo adInfo, AdType adType) {
        // Ads without app info or download info are skipped silently.
        if (adInfo.appInfo == null || adInfo.appInfo.downloadInfo == null) {
            return;
        }

        String key = ApkFileNames.buildApkFileName(adInfo);
        AdTimingSession session = tasks.get(key);
        TimerState state = (session != null ? session.state : TimerState.IDLE);

        // A repeated start while the session is STARTING, DOWNLOADING or COMPLETED does nothing;
        // IDLE, PAUSED, FAILED and CANCELED sessions fall through to a fresh start.
        if (state != TimerState.COMPLETED && state != TimerState.DOWNLOADING && state != TimerState.STARTING) {
            Context appContext = context.get();
            if (appContext != null) {
                // If a valid APK is already on disk, a new COMPLETED session replaces any old one
                // and nothing is downloaded.
                if (ApkFileValidator.isDownloadedApkValid(appContext, adInfo)) {
                    AdTimingSession completedSession = new AdTimingSession(adType, adInfo, key);
                    tasks.put(key, completedSession);
                    setState(completedSession, TimerState.COMPLETED);
                    return;
                }
            } else {
                return;
            }

            // startTask replaces the stored session, so a PAUSED session started this way begins
            // over instead of resuming.
            this.startTask(adType, adInfo, key);
        }
    }

    private void pauseDownload(AdInfo adInfo) {
        String key = ApkFileNames.buildApkFileName(adInfo);

        AdTimingSession session = tasks.get(key);
        // Only a DOWNLOADING session can pause; sessions in any other state are left untouched.
        if (session == null || session.state != TimerState.DOWNLOADING) {
            Objects.toString(session != null ? session.state : "null");
            return;
        }

        // Without a controller nothing further happens, and the session stays DOWNLOADING.
        ApkDownloadController controller = session.callback;
        if (controller != null) {
            if (controller.downloadId != null) {
                controller.isDownloadComplete = true;

                DownloadManager manager = DownloadManager.getInstance(controller.appContext);
                String taskKey = controller.downloadId;

                // A task in runningTasks is paused in place; a task found only in pendingTasks is
                // paused through its stats object.
                DownloadTask task = manager.runningTasks.get(taskKey);
                if (task != null) {
                    // Only a task with status 2 is changed: its paused flag is set, its status
                    // becomes 3, a breakpoint is saved and the listener receives the current
                    // progress info.
                    if (task.status == 2) {
                        task.paused.set(true);
                        task.status = 3;
                        task.saveBreakpoint();

                        DownloadStats.DownloadListener listener = task.listener;
                        if (listener != null) {
                            listener.onPaused(task.progressInfo);
                        }
                    }
                } else {
                    DownloadStats stats = manager.pendingTasks.get(taskKey);
                    if (stats != null) {
                        stats.pause();
                    }
                }

                controller.resetState();
            }

            // PAUSED is set even when the controller has no download id yet.
            setState(session, TimerState.PAUSED);
            session.pauseTimer();

            // attempts holds the last retryCount that the progress case of onDownloadResult copied
            // in.
            int attempts = session.attempts;
            AdInfo trackedInfo = this.taskProvider.lookup.getAdInfo(key);
            if (trackedInfo != null) {
                AdTrackReporter.reportDownloadPause(attempts, this.taskProvider.lookup.getAdType(key), trackedInfo);
                return;
            }
        }
    }

    /**
     * Only PAUSED or FAILED sessions resume, and the reported reason tells a retry from a user
     * resume. Without a controller or its download id, startTask builds a fresh session in place
     * of this one.
     */
    private void resumeDownload(final AdInfo adInfo) {
        final String key = ApkFileNames.buildApkFileName(adInfo);
        AdTimingSession session = tasks.get(key);

        if (session != null && (session.state == TimerState.PAUSED || session.state == TimerState.FAILED)) {
            String reason = session.state == TimerState.FAILED ? "retry_after_error" : "user_resume";
            AdInfo trackedInfo = this.taskProvider.lookup.getAdInfo(key);
            if (trackedInfo != null) {
                AdTrackReporter.reportDownloadResume(this.taskProvider.lookup.getAdType(key), trackedInfo, reason);
            }

            ApkDownloadController controller = session.callback;
            if (controller == null || controller.downloadId == null) {
                this.startTask(session.adType, adInfo, key);
                return;
            }

            if (controller.downloadId != null) {
                // Clears the flag that pauseDownload set, before the download is queued again.
                controller.isDownloadComplete = false;

                // A result with code 4 is posted under the download id before the request is
                // rebuilt.
                DownloadResult resumed = new DownloadResult(new DownloadResult.DownloadResultBuilder(4, controller.downloadId));
                EventBus.getInstance().post(resumed);

                // With no usable URL the method returns here, after the resume has already been
                // reported, and the state stays PAUSED or FAILED.
                ApkUrlInfo urlInfo = controller.selectValidUrl();
                if (urlInfo != null && !TextUtils.isEmpty(urlInfo.url)) {
                    String fileName = ApkFileNames.buildApkFileName(controller.adInfo);

                    // The rebuilt request writes the same file name into the controller's save
                    // directory, with a 30 second timeout, resumable and overwrite set, and a
                    // User-Agent built for this URL.
                    DownloadRequest.Builder builder = (new DownloadRequest.Builder()).setUrl(Long.MAX_VALUE, urlInfo.url);
                    builder.fileName = fileName;
                    builder.saveDir = ApkDownloadController.shortPath;
                    builder.timeoutMillis = 30000;
                    builder.resumable = true;
                    builder.overwrite = true;
                    builder.addHeader("User-Agent", UserAgentHelper.Holder.INSTANCE.buildUserAgent(urlInfo.url));

                    DownloadRequest request = builder.build();
                    File directory = new File(ApkDownloadController.shortPath);
                    if (!directory.exists()) {
                        directory.mkdirs();
                    }

                    DownloadManager manager = DownloadManager.getInstance(controller.appContext);
                    String taskKey = controller.downloadId;
                    // Old entries under the same id are dropped from both maps before the new
                    // request is enqueued under that id.
                    manager.runningTasks.remove(taskKey);
                    manager.pendingTasks.remove(taskKey);
                    manager.enqueue(taskKey, request, directory);
                } else {
                    return;
                }
            }

            // DOWNLOADING is set as soon as the request is enqueued, before any result arrives.
            this.setState(session, TimerState.DOWNLOADING);
            return;
        }

        Objects.toString(session != null ? session.state : "null");
    }

    private void cancelDownload(final AdInfo adInfo) {
        String key = ApkFileNames.buildApkFileName(adInfo);
        AdTimingSession session = tasks.get(key);

        if (session == null) {
            return;
        }

        ApkDownloadController controller = session.callback;
        // The shared DownloadManager is told to cancel only when the controller has a download id.
        if (controller != null && controller.downloadId != null) {
            DownloadManager.getInstance(controller.appContext).cancel(controller.downloadId);
        }

        // The timer is paused and CANCELED is published before the session and every EventBus
        // entry under the key are removed; results arriving afterwards find no session and are
        // dropped.
        session.pauseTimer();
        this.setState(session, TimerState.CANCELED);

        EventBus eventBus = EventBus.getInstance();
        eventBus.subscribers.remove(key);
        eventBus.stickyResults.remove(key);
        eventBus.pendingResults.remove(key);
        tasks.remove(key);
    }

    /**
     * Replaces any session already stored under key. STARTING is published before the controller
     * exists. Any exception during setup, or a flow that starts no download, leaves the session
     * FAILED, which resumeDownload accepts for a retry.
     */
    public final void startTask(final AdType adType, final AdInfo adInfo, final String key) {
        Context appContext = this.context.get();
        if (appContext == null) {
            return;
        }

        AdTimingSession session = new AdTimingSession(adType, adInfo, key);

        tasks.put(key, session);
        this.setState(session, TimerState.STARTING);

        try {
            session.callback = new ApkDownloadController(appContext, adInfo);

            // Routes results for this key to onDownloadResult; the subscription exists before
            // startDownloadFlow runs.
            EventBus.getInstance().subscribe(key, result -> onDownloadResult(key, result));

            AdInfo trackedInfo = this.taskProvider.lookup.getAdInfo(key);
            if (trackedInfo != null) {
                AdTrackReporter.reportDownloadStart(trackedInfo, this.taskProvider.lookup.getAdType(key));
            }

            session.callback.startDownloadFlow();
            this.setState(session, session.callback.downloadId != null ? TimerState.DOWNLOADING : TimerState.FAILED);
        } catch (Exception e) {
            e.getMessage();
            this.setState(session, TimerState.FAILED);
        }
    }

    /**
     * Applies one EventBus result to the session stored under key; results for a key with no
     * session are dropped.
     */
    private void onDownloadResult(String key, DownloadResult result) {
        AdTimingSession session = tasks.get(key);
        if (session == null) {
            return;
        }
        // Dispatches on the ordinal DownloadStateChecker gives for the result code; only ordinals
        // 5, 7 and 8 change the TimerState.
        switch (DownloadStateChecker.ordinal(result.code)) {
            case 2:
            case 4:
                // Ordinals 2 and 4 only stop the timer and leave the state as it is.
                session.pauseTimer();
                return;
            case 5: {
                this.setState(session, TimerState.COMPLETED);
                AppInfo appInfo = session.adInfo.appInfo;
                // apkSize falls back to 0 when appInfo is missing.
                long appSize = appInfo != null ? appInfo.apkSize : 0L;
                // The timer is paused before totalElapsed is read, and totalElapsed is then
                // zeroed. The report therefore carries the whole accumulated time, and a later run
                // counts from zero.
                session.pauseTimer();
                long elapsed = session.totalElapsed;
                session.totalElapsed = 0L;
                AdInfo trackedInfo = this.taskProvider.lookup.getAdInfo(key);
                if (trackedInfo != null) {
                    AdTrackReporter.reportDownloadComplete(
                            trackedInfo,
                            this.taskProvider.lookup.getAdType(key),
                            elapsed,
                            appSize
                    );
                }
                return;
            }
            case 3:
                // A negative startTime marks a timer that has not started. Ordinals 3, 1 and 0
                // start it on the first such result and leave it alone afterwards.
                if (session.startTime < 0L) {
                    session.startTime = SystemClock.elapsedRealtime();
                    return;
                }
                break;
            case 7: {
                session.pauseTimer();
                this.setState(session, TimerState.FAILED);

                // A null error message is reported as "Unknown error".
                int errorCode = result.errorCode;
                String errorMessage = result.errorMessage;

                AdInfo trackedInfo = this.taskProvider.lookup.getAdInfo(key);
                if (trackedInfo != null) {
                    AdTrackReporter.reportDownloadError(
                            errorCode,
                            this.taskProvider.lookup.getAdType(key),
                            trackedInfo,
                            errorMessage != null ? errorMessage : "Unknown error"
                    );
                }
                return;
            }
            case 8:
                session.pauseTimer();
                this.setState(session, TimerState.CANCELED);
                return;
            case 1: {
                if (session.startTime < 0L) {
                    session.startTime = SystemClock.elapsedRealtime();
                }

                int retryCount = result.retryCount;

                // The retry count is stored so that pauseDownload can report it, then sent to the
                // callback and to tracking.
                session.attempts = retryCount;
                this.notifyProgress(result.totalBytes, result.downloadedBytes, retryCount, key);

                long totalBytes = result.totalBytes;
                long downloadedBytes = result.downloadedBytes;
                double durationMs = result.durationMs;

                AdInfo trackedInfo = this.taskProvider.lookup.getAdInfo(key);
                if (trackedInfo != null) {
                    AdTrackReporter.reportDownloadProgress(
                            trackedInfo,
                            this.taskProvider.lookup.getAdType(key),
                            retryCount,
                            totalBytes,
                            downloadedBytes,
                            durationMs
                    );
                }
                return;
            }
            case 0: {
                if (session.startTime < 0L) {
                    session.startTime = SystemClock.elapsedRealtime();
                }

                AdInfo trackedInfo = this.taskProvider.lookup.getAdInfo(key);
                if (trackedInfo != null) {
                    AdTrackReporter.reportAppSize(
                            trackedInfo,
                            this.taskProvider.lookup.getAdType(key)
                    );
                    return;
                }
                break;
            }
            default:
                return;
        }
    }

    /**
     * The new state is always written, but listeners hear only real changes: PAUSED to PAUSED is
     * silent, while DOWNLOADING to PAUSED notifies with session.requestId as the key.
     */
    public final void setState(@NonNull AdTimingSession session, @NonNull TimerState newState) {
        TimerState oldState = session.state;
        session.state = newState;

        if (oldState != newState) {
            Objects.toString(oldState);
            Objects.toString(newState);
            this.notifyStateChanged(session.requestId, oldState, newState);
        }
    }

    /**
     * Posts the dispatch to the main thread with the callback read at call time; with no callback,
     * the progress is dropped.
     */
    public final void notifyProgress(final long totalBytes, final long downloadedBytes, int retryCount, @NonNull final String key) {
        DownloadCallback currentCallback = this.callback;
        if (currentCallback != null) {
            AsyncUtils.runOnMain(() -> dispatchProgress(currentCallback, key, retryCount, totalBytes, downloadedBytes));
        }
    }

    /**
     * Hands retryCount and key to the adapter's outer object. A callback of another type fails the
     * cast, and that exception, like any other, is swallowed.
     */
    public static void dispatchProgress(DownloadCallback callback, String key, int retryCount, long totalBytes, long downloadedBytes) {
        try {
            ((AppDownloadHelper.DownloadCallbackAdapter) callback).outer.dispatchProgress(retryCount, key);
        } catch (Exception e) {
            e.getMessage();
        }

    }

    public final void notifyStateChanged(@NonNull String key, @NonNull TimerState oldState, @NonNull TimerState newState) {
        DownloadCallback currentCallback = this.callback;
        if (currentCallback != null) {
            AsyncUtils.runOnMain(() -> dispatchState(currentCallback, key, oldState, newState));
        }

    }

    /**
     * Forwards key and newState to dispatchInstallState, with the same cast and exception handling
     * as dispatchProgress.
     */
    public static void dispatchState(DownloadCallback callback, String key, TimerState oldState, TimerState newState) {
        try {
            ((AppDownloadHelper.DownloadCallbackAdapter) callback).outer.dispatchInstallState(key, newState);
        } catch (Exception e) {
            e.getMessage();
        }
    }
}

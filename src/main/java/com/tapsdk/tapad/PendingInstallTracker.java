/*
 * Tracks app installs triggered by ad downloads and reports when each one completes.
 * trackPendingInstall prunes expired entries, supersedes any older record for the same package,
 * keeps the new record in pendingInstalls and overwrites a single SharedPreferences slot, then
 * asks DownloadTracker to register its package receiver. onPackageInstalled, reached from that
 * receiver path or an InstallPollTask, claims a record once through its consumed flag, clears the
 * slot if it names the same package, fires installed URLs, reports and tracks the install, and
 * unregisters the receiver when no live record remains. restorePending runs after a restart and
 * reads the slot, which may be in either of two formats; it drops entries older than 24 hours and
 * reports those whose package is now installed.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * 下载后安装追踪器
 *
 * 记录已触发安装的应用包，检测到安装完成后上报安装事件；
 * 待追踪信息同时持久化到 SP，App 重启后可恢复并检测安装状态。
 * 没有在途的待安装记录时注销安装广播接收器。
 */
public final class PendingInstallTracker {

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; converting milliseconds to milliseconds leaves it
     * unchanged. It bounds in-memory records, the anyPending check and restored SP entries.
     */
    public static final long CACHE_TTL_MS = TimeUnit.MILLISECONDS.toMillis(24L * 60 * 60 * 1000L);

    /** key = packageName */
    public final ConcurrentHashMap<String, InstallRecord> pendingInstalls = new ConcurrentHashMap<>();

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    public static volatile PendingInstallTracker instance;

    public static PendingInstallTracker getInstance() {
        if (instance == null) {
            synchronized (PendingInstallTracker.class) {
                if (instance == null) {
                    instance = new PendingInstallTracker();
                }
            }
        }
        return instance;
    }

    /**
     * 异步从 SP 恢复待追踪安装信息并检测安装状态
     */
    public static void restorePendingAsync(@NonNull final Context context) {
        // Exceptions from restorePending are caught inside the task, so a bad SP entry never
        // propagates out of the IO runnable.
        AsyncUtils.executeIo(new Runnable() {
            @Override
            public void run() {
                try {
                    restorePending(context);
                } catch (Exception e) {
                    e.getMessage();
                }
            }
        });
    }

    /**
     * SP is read through AppContextHolder.appContext, and the passed context is used only for the
     * installed check; with no app context nothing is restored.
     */
    public static void restorePending(Context context) {
        Context appContext = AppContextHolder.appContext;
        PendingInstall pending = null;
        if (appContext != null) {
            try {
                SharedPreferences sp = appContext.getSharedPreferences("tapad_pending_install", Context.MODE_PRIVATE);
                String json = sp.getString("pending_install_info", null);
                if (json != null && !json.isEmpty()) {
                    JSONObject obj = new JSONObject(json);
                    JSONObject trackInfoJson = obj.optJSONObject("ctx");
                    // With "ctx" present, package, ids and ad type come from the parsed
                    // AdTrackParams, while "st" and "ts" still come from the outer object.
                    if (trackInfoJson != null) {
                        // ctx 字段存在：从 AdTrackParams.toJson() 的格式完整恢复
                        AdTrackParams parsed = AdTrackParams.fromJson(trackInfoJson, null, null);
                        if (parsed != null) {
                            pending = new PendingInstall(
                                    parsed.packageName,
                                    parsed.requestId,
                                    parsed.trackId,
                                    parsed.adType,
                                    obj.optLong("st", 0L),
                                    obj.optString("ts", "unknown"),
                                    parsed);
                        }
                    } else {
                        // 无 ctx 字段时读取直接字段格式
                        String packageName = obj.optString("pkg", null);
                        // Entries written by trackPendingInstall without trackInfo land here with
                        // only pkg, st and ts, so requestId, trackId and adType come back null.
                        if (packageName != null && !packageName.isEmpty()) {
                            String adTypeStr = obj.optString("adt", null);
                            AdType adType = null;
                            if (adTypeStr != null) {
                                try {
                                    // An unknown enum name leaves adType null, and the reporting
                                    // step later substitutes InterstitialAd.
                                    adType = AdType.valueOf(adTypeStr);
                                } catch (IllegalArgumentException ignored) {}
                            }
                            pending = new PendingInstall(
                                    packageName,
                                    obj.optString("rid", null),
                                    obj.optString("tid", null),
                                    adType,
                                    obj.optLong("st", 0L),
                                    obj.optString("ts", "unknown"),
                                    null);
                        }
                    }
                }
            } catch (Exception e) {
                e.getMessage();
            }
        }
        if (pending != null) {
            // Example: an entry saved 25 hours ago gives 90,000,000 > 86,400,000, so the slot is
            // removed and nothing is reported; a missing "st" reads as 0 and is always expired. A
            // live entry whose package is still absent stays for the next restart.
            if (System.currentTimeMillis() - pending.installedAtMs > CACHE_TTL_MS) {
                Context clearCtx = AppContextHolder.appContext;
                if (clearCtx != null) {
                    clearCtx.getSharedPreferences("tapad_pending_install", Context.MODE_PRIVATE)
                            .edit().remove("pending_install_info").apply();
                }
            } else if (PackageChecker.isInstalled(context, pending.packageName)) {
                // 安装成功：清除 SP 并上报事件
                try {
                    Context ctx = AppContextHolder.appContext;
                    if (ctx != null) {
                        ctx.getSharedPreferences("tapad_pending_install", Context.MODE_PRIVATE)
                                .edit().remove("pending_install_info").apply();
                    }
                    // 上报 installedUrls
                    AdTrackParams trackInfo = pending.trackInfo;
                    if (trackInfo != null) {
                        List<String> installedUrls = trackInfo.installedUrls;
                        if (installedUrls != null && !installedUrls.isEmpty()) {
                            InteractionTracker.trackAll(installedUrls, null,
                                    trackInfo.installedHeaders);
                        }
                    }
                    // Wall-clock time is used here because elapsedRealtime from before a reboot is
                    // not comparable, unlike in onPackageInstalled.
                    long installPeriodMs = System.currentTimeMillis() - pending.installedAtMs;
                    // Full track params with a request id give an install-success report, with
                    // intercept fixed to false; otherwise a detection report is sent if either id
                    // survived restoration.
                    if (trackInfo != null && trackInfo.requestId != null) {
                        AdTrackReporter.reportInstallSuccess(
                                installPeriodMs,
                                pending.adType != null ? pending.adType : AdType.InterstitialAd,
                                trackInfo,
                                pending.packageName,
                                "restart_detection",
                                pending.timestamp,
                                false);
                    } else if ((pending.requestId != null || pending.trackId != null)) {
                            AdTrackReporter.reportInstallDetected(
                                pending.requestId,
                                pending.trackId,
                                pending.packageName,
                                installPeriodMs,
                                "restart_detection",
                                pending.timestamp);
                    }
                    // A non-positive duration, e.g. after the device clock moved backwards, is
                    // sent as null.
                    Long timeSinceInstall = installPeriodMs > 0 ? installPeriodMs : null;
                    AdTracker tracker = AdTracker.getInstance();
                    if (tracker.enabled) {
                        try {
                            tracker.trackEvent("ef172820", new EventBuilder()
                                    .put("request_id", pending.requestId)
                                    .put("track_id", pending.trackId)
                                    .put("package_name", pending.packageName)
                                    .put("time_since_install", timeSinceInstall)
                                    .putAll(null)
                                    .build());
                        } catch (Exception ignored) {}
                    }
                } catch (Exception e) {
                    e.getMessage();
                } finally {
                    // 发布该包已检测到安装的事件
                    TypedEventBus.instance.post(new StringHolder(pending.packageName));
                }
            }
        }
    }

    /**
     * 下载完成，触发安装后调用
     *
     * @param fileSize 文件大小（字节）
     * @param adType 广告类型（可能为 null）
     * @param trackInfo 追踪参数（包含 packageName、requestId、trackId 等）
     * @param packageName 安装包包名（必须非 null）
     * @param shouldIntercept 随安装成功事件一并上报的标记
     */
    public final void trackPendingInstall(long fileSize,
                                    @Nullable AdType adType,
                                    @Nullable AdTrackParams trackInfo,
                                    @NonNull String packageName,
                                    boolean shouldIntercept) {
        // 清理过期记录
        for (ConcurrentHashMap.Entry<String, InstallRecord> entry : pendingInstalls.entrySet()) {
            InstallRecord record = entry.getValue();
            // ConcurrentHashMap iterators tolerate removal during iteration, so expired entries
            // can be dropped inside this loop without a ConcurrentModificationException.
            if (System.currentTimeMillis() - record.createdAtMs > CACHE_TTL_MS) {
                pendingInstalls.remove(entry.getKey());
            }
        }

        // 同一包名已有记录时，先结束旧记录
        InstallRecord existing = pendingInstalls.get(packageName);
        if (existing != null) {
            // Marking the old record consumed stops any InstallPollTask still holding it, since
            // run returns early for consumed records.
            existing.consumed.compareAndSet(false, true);  // 标记旧记录为已完成
        }

        // The record captures wall-clock time for TTL checks and elapsedRealtime for install
        // duration at the same moment.
        InstallRecord record = new InstallRecord(
                packageName, trackInfo, adType,
                System.currentTimeMillis(), fileSize, shouldIntercept);
        pendingInstalls.put(packageName, record);

        // 持久化等待状态到 SP（App 重启后可恢复 trackInfo，补发追踪）
        Context appContext = AppContextHolder.appContext;
        // Without an app context the record is kept only in memory; the package receiver is still
        // registered after this block either way.
        if (appContext != null) {
            try {
                JSONObject json = new JSONObject();
                // The stored format is "pkg", "st", "ts" and, when trackInfo is present, "ctx".
                // There is one SP slot, so only the most recently triggered package survives an
                // app restart.
                json.put("pkg", record.packageName);
                json.put("st", record.createdAtMs); // start_time
                json.put("ts", record.triggerSource); // trigger_source
                // 完整 ctx 附加到 SP
                if (record.trackInfo != null) {
                    // The ctx JSON comes from AdTrackParams.toJson, which restorePending reads
                    // back with AdTrackParams.fromJson.
                    json.put("ctx", record.trackInfo.toJson());
                }
                SharedPreferences sp = appContext.getSharedPreferences("tapad_pending_install", Context.MODE_PRIVATE);
                // Writing the single key replaces whatever package was saved before.
                sp.edit().putString("pending_install_info", json.toString()).apply();
            } catch (Exception e) {
                e.getMessage();
            }
        }

        // 注册安装广播接收器
        DownloadTracker.getInstance().registerPackageReceiver();
    }

    /**
     * 安装完成时调用（例如由 InstallPollTask 轮询触发）
     */
    public final void onPackageInstalled(@NonNull String packageName) {
        // AppListFilter is told about every call, even for packages that have no pending record
        // here.
        AppListFilter.Holder.INSTANCE.onPackageInstalled(packageName);

        InstallRecord record = pendingInstalls.get(packageName);
        // compareAndSet lets only the first caller proceed when the receiver path and a poll task
        // both see the install; untracked packages stop here.
        if (record == null || !record.consumed.compareAndSet(false, true)) return;

        // 从缓存移除
        pendingInstalls.remove(packageName);

        // 清除 SP 中包名匹配的持久化记录
        Context spCtx = AppContextHolder.appContext;
        if (spCtx != null) {
            try {
                SharedPreferences sp = spCtx.getSharedPreferences("tapad_pending_install", Context.MODE_PRIVATE);
                String json = sp.getString("pending_install_info", null);
                if (json != null) {
                    JSONObject obj = new JSONObject(json);
                    // 同时支持完整 ctx 和直接字段解析
                    String spPkg = null;
                    JSONObject ctx = obj.optJSONObject("ctx");
                    if (ctx != null) {
                        // The package name is taken from ctx first and then the outer "pkg",
                        // matching the two formats restorePending accepts.
                        spPkg = ctx.optString("pkg", null);
                    }
                    if (spPkg == null) spPkg = obj.optString("pkg", null);
                    // The slot may already hold a later package's record, so it is cleared only on
                    // a name match.
                    if (record.packageName.equals(spPkg)) {
                        // 仅清除当前包名匹配的 pending 记录
                        sp.edit().remove("pending_install_info").apply();
                    }
                }
            } catch (Exception ignored) {}
        }

        // 上报 AdTrackParams 中的 installedUrls
        AdTrackParams trackInfo = record.trackInfo;
        if (trackInfo != null) {
            List<String> installedUrls = trackInfo.installedUrls;
            if (installedUrls != null && !installedUrls.isEmpty()) {
                InteractionTracker.trackAll(installedUrls, null,
                        trackInfo.installedHeaders);
            }
        }

        // elapsedRealtime is monotonic, so wall-clock changes between trigger and install do not
        // skew the duration.
        long installPeriodMs = SystemClock.elapsedRealtime() - record.startedAtElapsedMs;

        if (trackInfo != null && trackInfo.requestId != null) {
            AdTrackReporter.reportInstallSuccess(
                    installPeriodMs,
                    record.adType != null ? record.adType : AdType.InterstitialAd,
                    trackInfo,
                    record.packageName,
                    "intent",
                    record.triggerSource,
                    record.shouldIntercept);
        } else {
            // Reaching this branch means requestId is null, so a detection report is sent only
            // when trackInfo carries a trackId.
            String rid = trackInfo != null ? trackInfo.requestId : null;
            String tid = trackInfo != null ? trackInfo.trackId : null;
            if (rid != null || tid != null) {
                AdTrackReporter.reportInstallDetected(rid, tid, record.packageName,
                        installPeriodMs,
                        "intent", record.triggerSource);
            }
        }

        try {
            // elapsedRealtime is read again here, so this value can be slightly larger than
            // installPeriodMs; non-positive durations become null.
            Long timeSinceInstall = SystemClock.elapsedRealtime() - record.startedAtElapsedMs > 0L
                    ? Long.valueOf(SystemClock.elapsedRealtime() - record.startedAtElapsedMs) : null;
            AdTracker tracker = AdTracker.getInstance();
            String requestId = trackInfo != null ? trackInfo.requestId : null;
            String trackId = trackInfo != null ? trackInfo.trackId : null;
            if (tracker.enabled) {
                try {
                    tracker.trackEvent("ef172820", new EventBuilder()
                            .put("request_id", requestId)
                            .put("track_id", trackId)
                            .put("package_name", record.packageName)
                            .put("time_since_install", timeSinceInstall)
                            .putAll(null)
                            .build());
                } catch (Exception ignored) {}
            }
        } catch (Throwable t) {
            t.getMessage();
        }

        // 发布该包已检测到安装的事件
        TypedEventBus.instance.post(new StringHolder(packageName));

        // 如果没有任何在途的待安装记录，注销安装广播接收器
        boolean anyPending = false;
        for (InstallRecord r : pendingInstalls.values()) {
            // Records that are consumed or older than the TTL do not keep the receiver registered,
            // even if still in the map.
            if (!r.consumed.get() && System.currentTimeMillis() - r.createdAtMs <= CACHE_TTL_MS) {
                anyPending = true;
                break;
            }
        }
        if (!anyPending) {
            DownloadTracker downloadTracker = DownloadTracker.getInstance();
            Context receiverCtx = AppContextHolder.appContext;
            // compareAndSet makes only one caller perform the unregistration; the pending timeout
            // runnable is removed from the main handler first so it cannot fire afterwards.
            if (receiverCtx != null && downloadTracker.packageReceiverRegistered.compareAndSet(true, false)) {
                Runnable pendingRunnable = downloadTracker.packageTimeoutRunnable;
                if (pendingRunnable != null) {
                    downloadTracker.mainHandler.removeCallbacks(pendingRunnable);
                    downloadTracker.packageTimeoutRunnable = null;
                }
                try {
                    DownloadTracker.PackageInstallReceiver receiver = downloadTracker.packageReceiver;
                    if (receiver != null) {
                        receiverCtx.unregisterReceiver(receiver);
                        downloadTracker.packageReceiver = null;
                    }
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * 从 SP 恢复出的待安装信息
     */
    public static final class PendingInstall {
        public final String packageName;
        @Nullable public final String requestId;
        @Nullable public final String trackId;
        @Nullable public final AdType adType;
        /**
         * Holds the saved "st" value, the wall-clock time the install was triggered, which drives
         * both the TTL check and installPeriodMs after restart.
         */
        public final long installedAtMs;
        /**
         * Holds the saved trigger source from "ts", defaulting to "unknown" when the key is
         * absent.
         */
        @Nullable public final String timestamp;
        @Nullable public final AdTrackParams trackInfo;

        public PendingInstall(String packageName,
                              String requestId,
                              String trackId,
                              AdType adType,
                              long installedAtMs,
                              String timestamp,
                              @Nullable AdTrackParams trackInfo) {
            this.packageName = packageName;
            this.requestId = requestId;
            this.trackId = trackId;
            this.adType = adType;
            this.installedAtMs = installedAtMs;
            this.timestamp = timestamp;
            this.trackInfo = trackInfo;
        }
    }

    /**
     * 待安装记录
     */
    public static final class InstallRecord {
        @NonNull public final String packageName;
        @Nullable public final AdTrackParams trackInfo;
        @Nullable public final AdType adType;
        /**
         * Wall-clock creation time, compared against CACHE_TTL_MS when pruning and when deciding
         * whether any record is still pending.
         */
        public final long createdAtMs;
        public final long fileSize;
        /**
         * The constructor always sets this to "video_page", regardless of its arguments.
         */
        @NonNull public final String triggerSource;
        /**
         * Passed through unchanged to reportInstallSuccess on intent-based detection.
         */
        public final boolean shouldIntercept;
        /** 安装开始时的 elapsedRealtime，用于计算 installPeriodMs */
        public final long startedAtElapsedMs;
        /** consumed 表示安装完成已处理，不可重复处理 */
        public final AtomicBoolean consumed = new AtomicBoolean(false);

        public InstallRecord(@NonNull String packageName,
                      @Nullable AdTrackParams trackInfo,
                      @Nullable AdType adType,
                      long createdAtMs,
                      long fileSize,
                      boolean shouldIntercept) {
            this.packageName = packageName;
            this.trackInfo = trackInfo;
            this.adType = adType;
            this.createdAtMs = createdAtMs;
            this.fileSize = fileSize;
            this.triggerSource = "video_page";
            this.shouldIntercept = shouldIntercept;
            // Taken at construction, so install duration is measured from when trackPendingInstall
            // created the record.
            this.startedAtElapsedMs = SystemClock.elapsedRealtime();
        }
    }

    /**
     * 安装轮询任务：按固定间隔检测包是否已安装，
     * 达到最大次数仍未安装时上报安装验证失败
     */
    public final class InstallPollTask implements Runnable {
        /**
         * Inner (non-static) class so run can call the enclosing tracker's onPackageInstalled;
         * attempts is plain mutable state, so each task instance is meant to run on its one
         * handler.
         */
        public final Handler handler;
        public final String packageName;
        public final InstallRecord record;
        public final int maxAttempts;
        public final long intervalMs;
        public int attempts = 0;

        public InstallPollTask(Handler handler, String packageName, InstallRecord record,
                        int maxAttempts, long intervalMs) {
            this.handler = handler;
            this.packageName = packageName;
            this.record = record;
            this.maxAttempts = maxAttempts;
            this.intervalMs = intervalMs;
        }

        @Override
        public final void run() {
            // 记录已处理时跳过轮询
            if (record.consumed.get()) return;

            Context ctx = AppContextHolder.appContext;
            // A missing app context ends polling without a retry.
            if (ctx == null) return;

            attempts++;
            if (PackageChecker.isInstalled(ctx, packageName)) {
                // 轮询检测到安装完成
                onPackageInstalled(packageName);
                return;
            }

            // Reposts itself until attempts reaches maxAttempts; e.g. maxAttempts 3 checks three
            // times.
            if (attempts < maxAttempts) {
                handler.postDelayed(this, intervalMs);
            } else {
                // 超过最大轮询次数，上报安装验证失败（含 durationMs）
                long durationMs = (long) attempts * intervalMs;
                Map<String, Object> deviceDetail = new HashMap<>();
                deviceDetail.put("poll_attempts", attempts);
                deviceDetail.put("poll_interval_ms", intervalMs);
                deviceDetail.put("file_size", record.fileSize);
                deviceDetail.put("trigger_source", record.triggerSource);
                AdTracker tracker = AdTracker.getInstance();
                AdTrackParams trackInfo = record.trackInfo;
                String requestId = trackInfo != null ? trackInfo.requestId : null;
                String trackId = trackInfo != null ? trackInfo.trackId : null;
                AdType adType = record.adType;
                if (tracker.enabled) {
                    try {
                        tracker.trackEvent("709f475f", new EventBuilder()
                                .setRequestId(requestId)
                                .setTrackId(trackId)
                                .putAdInfo(adType)
                                .put("package_name", packageName)
                                .put("verify_duration_ms", durationMs)
                                .put("install_method", "intent")
                                .putAll(deviceDetail)
                                .build());
                    } catch (Exception ignored) {}
                }
            }
        }
    }
}

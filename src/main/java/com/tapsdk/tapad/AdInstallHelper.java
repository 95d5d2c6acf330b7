/*
 * Handles the end of an ad's APK download in three independent steps, each in its own catch so
 * that a failure in one does not stop the next. First it reports download completion to the ad's
 * finish-tracking URLs. It records the ad in UninstalledAdRegistry when the render type is 2 or 3,
 * and when the render type is 1 or 3 it posts launchInstall through AsyncUtils.runOnMain.
 * launchInstall drops calls that arrive within 500 ms of the last accepted one, using the shared
 * InstallClickGuard.lastClickTime, then notifies the navigation handler and starts the translucent
 * install activity, reporting through AdTrackReporter if the start throws.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.DynamicHeader;
import com.tapsdk.tapad.model.entities.RenderStyles;
import com.tapsdk.tapad.model.entities.UninstalledAdInfo;
import com.tapsdk.tapad.stub.activity.Stub_Install_or_OpenApp_Translucent_Activity;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * 广告下载完成后的处理：上报下载完成，并按渲染样式登记未安装记录或触发安装引导。
 */
public final class AdInstallHelper {

    /**
     * 广告下载完成后处理入口。
     *
     * @param appCtx         应用上下文
     * @param adInfo         广告信息
     * @param installApkFile 已下载的 APK 文件（可为 null）
     */
    public static void handleDownloadFinished(Context appCtx, AdInfo adInfo, File installApkFile) {

        // ─────────────────────────────────────────────────────────────────────
        // 区域一：下载完成上报（統一处理，不区分渲染类型）
        // ─────────────────────────────────────────────────────────────────────
        try {
            // 1. 下载完成上报：downloadFinishUrls 非空时上报
            if (adInfo != null && adInfo.downloadFinishUrls != null && adInfo.downloadFinishUrls.size() > 0) {
                // This runs only when there is at least one finish URL, so trackAll never gets an
                // empty list; any exception is swallowed and the later steps still run.
                List<DynamicHeader> dlFinishHeaders = adInfo.getDownloadFinishMonitorHeaderListWrapper();
                InteractionTracker.trackAll(adInfo.downloadFinishUrls, null, dlFinishHeaders);
            }
        } catch (Throwable ignored) {
        }

        // ─────────────────────────────────────────────────────────────────────
        // 区域二：未安装通知记录（renderType == 2 或 renderType == 3）
        // ─────────────────────────────────────────────────────────────────────
        try {
            if (adInfo != null && adInfo.renderStyles != null) {
                int renderType = adInfo.renderStyles.renderType;
                // Render type 3 matches both this branch and the install branch below, so such an
                // ad is queued as uninstalled and also gets the install prompt; other types do
                // nothing after the report.
                if (renderType == 2 || renderType == 3) {
                    // 构造安装包路径（传入文件为 null 时使用空路径）
                    String apkAbsPath = "";
                    if (installApkFile != null) {
                        apkAbsPath = installApkFile.getAbsolutePath();
                    }
                    // 将广告加入未安装通知队列
                    UninstalledAdRegistry.add(new UninstalledAdInfo(adInfo, apkAbsPath));
                }
            }
        } catch (Throwable th) {
            // The failure is swallowed so that the install step below still runs.
            try { th.getMessage(); } catch (Throwable ignored) {}
        }

        // ─────────────────────────────────────────────────────────────────────
        // 区域三：安装引导触发（renderType == 1 或 renderType == 3）
        // ─────────────────────────────────────────────────────────────────────
        try {
            if (adInfo != null && adInfo.renderStyles != null) {
                int renderType = adInfo.renderStyles.renderType;
                if (renderType == 1 || renderType == 3) {
                    // This is asynchronous, so handleDownloadFinished returns before the install
                    // activity is started.
                    launchInstallAsync(appCtx, adInfo, installApkFile);
                }
            }
        } catch (Throwable th) {
            try { th.getMessage(); } catch (Throwable ignored) {}
        }
    }

    /**
     * 通过 TaskExecutors 异步调用 launchInstall。
     */
    public static void launchInstallAsync(final Context appCtx, final AdInfo adInfo, final File installApkFile) {
        Runnable installRunnable = new Runnable() {
            @Override
            public void run() {
                launchInstall(appCtx, installApkFile, adInfo);
            }
        };
        // launchInstall takes the file before the ad info, the reverse of this method's parameter
        // order.
        AsyncUtils.runOnMain(installRunnable);
    }

    /**
     * 拉起安装中转页；500ms 内的重复调用会被忽略。
     */
    public static void launchInstall(Context appCtx, File installApkFile, AdInfo adInfo) {
        try {
            // There is no null check on appCtx before this call; a null context throws here and
            // the outer catch swallows it, so nothing is launched.
            Context applicationContext = appCtx.getApplicationContext();
            // 构造 adTrackParams（可能为 null）
            AdTrackParams adTrackParams = adInfo != null
                    ? AdTrackParams.fromAdInfo(adInfo, null)
                    : null;
            // The ad type is fixed as InterstitialAd for both the intent and any error report.
            AdType adType = AdType.InterstitialAd;

            // ── 第一步：先执行点击拦截 ──
            long now = SystemClock.elapsedRealtime();
            long last = InstallClickGuard.lastClickTime;
            // Example: after an accepted call at elapsedRealtime 10,000 ms, a call at 10,400 ms
            // differs by 400 ≤ 500 and returns without touching the timestamp, while a call at
            // 10,501 ms passes and becomes the new reference; elapsedRealtime is monotonic, so
            // wall-clock changes do not affect this.
            if (now - last <= 500L) {
                return;
            }
            // The time is stored before the launch is attempted, so a launch that fails still
            // blocks retries for the next 500 ms.
            InstallClickGuard.lastClickTime = now;

            // ── 第二步：获取应用上下文 ──
            Context actCtx;
            // A globally held context takes precedence over the one passed in; either way only an
            // application context is used, which is why the intent needs FLAG_ACTIVITY_NEW_TASK.
            if (AppContextHolder.appContext != null) {
                actCtx = AppContextHolder.appContext.getApplicationContext();
            } else {
                actCtx = applicationContext != null ? applicationContext.getApplicationContext() : null;
            }
            if (actCtx == null) return;

            // ── 第三步：拉 Activity 执行安装 ──
            try {
                // 通知导航处理器需要中间页
                if (NavigationHandlerHolder.handler != null) {
                    HashMap<String, Object> payload = new HashMap<>();
                    payload.put("intermediate_page_required", 1);
                    payload.put("src", "install");
                    // The handler is told about the install before the activity starts, not after.
                    NavigationHandlerHolder.handler.handleNavigationIfEligible(actCtx, payload);
                }

                Intent intent = Stub_Install_or_OpenApp_Translucent_Activity.createIntent(
                        actCtx, installApkFile, adTrackParams, adType
                );
                // Starting an activity from a non-activity context needs this flag, or
                // startActivity throws and the error path below runs.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                actCtx.startActivity(intent);
            } catch (Throwable th) {
                th.getMessage();
                // 拉起安装 Activity 失败：上报失败原因
                final AdTrackParams fAdTp = adTrackParams;
                if (fAdTp != null) {
                    String errMsg = th.getMessage() != null ? th.getMessage() : "unknown";
                    // The error is reported only when ad info was given, because the tracking
                    // params are null otherwise.
                    AdTrackReporter.reportInstallError(fAdTp, adType, 0, errMsg, "open_container_fail", "install_controller");
                }
            }

        } catch (Throwable th) {
            // Every failure, including a null context, ends silently here with no launch and no
            // report.
            try { th.getMessage(); } catch (Throwable ignored) {}
        }
    }

}

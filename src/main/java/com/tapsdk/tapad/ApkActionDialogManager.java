/*
 * Decides whether to show a reminder dialog for a download-type ad, and shows it; the dialog
 * offers to open an installed app or to install an already-downloaded APK. It also opens the
 * install container page for a downloaded APK. A single instance from Holder keeps dialogs in
 * dialogsByContext, keyed weakly by Context, and its instance methods are synchronized on it so
 * checks and registration do not interleave. canShowApkDialog can be called first, but
 * showApkActionDialog repeats the same checks itself. Showing a new dialog first dismisses every
 * registered one, so after each show only the new dialog is registered.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.Window;

import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.stub.activity.Stub_Install_or_OpenApp_Translucent_Activity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.WeakHashMap;

/**
 * 激活提醒对话框管理器。仅在以下条件同时满足时展示：
 *
 * <ol>
 *   <li>{@code show_apk_open_dialog} 为 1。</li>
 *   <li>按钮交互类型为下载（1）。</li>
 *   <li>应用已安装，或本地已有可用的安装包。</li>
 * </ol>
 */
public final class ApkActionDialogManager {

    /**
     * Weak keys let an entry drop out once its Activity is no longer strongly reachable; a missing
     * key and a key mapped to null both count as having no dialog.
     */
    public final WeakHashMap<Context, Dialog> dialogsByContext = new WeakHashMap<>();
    /**
     * Shared across calls and changed in place; each reminder sets __REMINDER_ACTIVATION_ACTION__
     * to 1 before passing the map to InteractionTracker.trackAll.
     */
    public final HashMap<String, String> trackingParams = new HashMap<>();

    public static final class Holder {
        public static final ApkActionDialogManager INSTANCE = new ApkActionDialogManager();
    }

    public synchronized void dismissAll() {
        if (dialogsByContext.isEmpty()) {
            return;
        }
        // Values are copied and the map cleared before any dismiss runs, so dismiss listeners that
        // touch the map do not alter the collection being looped over.
        final List<Dialog> pending = new ArrayList<>(dialogsByContext.values());
        dialogsByContext.clear();
        for (final Dialog dialog : pending) {
            if (dialog != null && dialog.isShowing()) {
                final Window window = dialog.getWindow();
                // A dialog whose decor view is no longer attached is skipped, and an
                // IllegalArgumentException from dismiss is ignored so the remaining dialogs are
                // still dismissed.
                if (window == null || window.getDecorView().isAttachedToWindow()) {
                    try {
                        dialog.dismiss();
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
        }
    }

    public synchronized boolean isDialogShowing(final Context context) {
        return dialogsByContext.containsKey(context)
                && dialogsByContext.get(context) != null
                && dialogsByContext.get(context).isShowing();
    }

    /**
     * 本地已有安装包时，打开安装容器页；500ms 内的重复触发会被忽略。
     */
    public static void launchInstallContainer(ApkActionDialogManager manager, Activity activity, AdInfo adInfo) {
        File apkFile = ApkDownloadController.getApkFile(activity, adInfo);
        if (apkFile.exists()) {
            AdType adType = AdType.SplashAd;
            AdTrackParams eventContext = AdTrackParams.fromAdInfo(adInfo, adType);
            long now = SystemClock.elapsedRealtime();
            // Clicks within 500 ms of the last accepted one are dropped, and only accepted clicks
            // move lastClickTime: after one accepted at 1000 ms, a click at 1300 is ignored and
            // one at 1600 is accepted because 600 > 500.
            if (now - InstallClickGuard.lastClickTime > 500L) {
                InstallClickGuard.lastClickTime = now;
                Context appContext;
                // The application context comes from AppContextHolder when set, otherwise from the
                // activity; with neither, nothing is launched.
                if (AppContextHolder.appContext != null) {
                    Context holderContext = AppContextHolder.appContext;
                    appContext = holderContext.getApplicationContext();
                } else if (activity == null) {
                    appContext = null;
                } else {
                    appContext = activity.getApplicationContext();
                }
                if (appContext != null) {
                    try {
                        // When a navigation handler is registered, it is told an intermediate page
                        // is required for an install before the container activity starts.
                        if (NavigationHandlerHolder.handler != null) {
                            HashMap<String, Object> params = new HashMap<>();
                            params.put("intermediate_page_required", 1);
                            params.put("src", "install");
                            NavigationHandlerHolder.handler.handleNavigationIfEligible(appContext, params);
                        }
                        Intent intent = Stub_Install_or_OpenApp_Translucent_Activity.createIntent(appContext, apkFile,
                                eventContext, adType);
                        // The activity is started from an application context, which has no task
                        // of its own, so NEW_TASK is required.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        appContext.startActivity(intent);
                    } catch (Throwable e) {
                        e.getMessage();
                        AdTrackReporter.reportInstallError(eventContext, adType, 0, e.getMessage() != null ? e.getMessage() : "unknown",
                                "open_container_fail", "install_controller");
                    }
                }
            }
        }
    }

    /**
     * 前置检查：当前 Activity / adInfo 字段 / apk 状态是否满足"激活提醒"渲染
     */
    public synchronized boolean canShowApkDialog(final Activity activity, final AdInfo adInfo) {
        if (ContextUtil.isInvalid(activity)) {
            return false;
        }

        if (adInfo == null || adInfo.appInfo == null || adInfo.appInfo.packageName == null) {
            return false;
        }

        // 激活提醒开关 + 必须是 APK 类型
        if (adInfo.getShowApkOpenDialog() != 1) {
            return false;
        }
        if (adInfo.btnInteractionInfo == null
                || adInfo.btnInteractionInfo.interactionType != 1) {
            return false;
        }

        boolean isInstalled = PackageChecker.isInstalled(activity, adInfo.appInfo.packageName);
        // The APK file is only validated when the package is not installed; either condition is
        // enough to pass.
        boolean hasApk = !isInstalled && ApkFileValidator.isDownloadedApkValid(activity, adInfo);
        if (!isInstalled && !hasApk) {
            return false;
        }

        // Passes only if no non-null dialog is recorded for this activity, whether or not that
        // dialog is still showing.
        return !dialogsByContext.containsKey(activity) || dialogsByContext.get(activity) == null;
    }

    /**
     * 渲染激活提醒对话框：已安装时提示打开，否则提示安装已下载的安装包。
     */
    public synchronized void showApkActionDialog(Activity activity,
                                                 AdInfo adInfo,
                                                 DialogCallback callback,
                                                 Runnable onPositive) {
        if (ContextUtil.isInvalid(activity)) {
            return;
        }
        if (adInfo == null || adInfo.appInfo == null || adInfo.appInfo.packageName == null) {
            return;
        }
        if (adInfo.getShowApkOpenDialog() != 1) {
            return;
        }
        if (adInfo.btnInteractionInfo == null || adInfo.btnInteractionInfo.interactionType != 1) {
            return;
        }

        boolean isInstalled = PackageChecker.isInstalled(activity, adInfo.appInfo.packageName);
        boolean hasApk = !isInstalled && ApkFileValidator.isDownloadedApkValid(activity, adInfo);
        if (!isInstalled && !hasApk) {
            return;
        }

        // 已安装 → 清除待安装标记
        if (isInstalled) {
            final String packageName = adInfo.appInfo.packageName;
            PendingInstallTracker.getInstance().onPackageInstalled(packageName);
        }

        final Dialog existing = dialogsByContext.containsKey(activity) ? dialogsByContext.get(activity) : null;
        if (existing != null) {
            return;
        }

        final String appName = adInfo.appInfo.appName;
        // callback must be non-null; onShown runs before the dialog is built and shown, and is not
        // called at all when an earlier check returns.
        callback.onShown();

        final String requestId = adInfo.trackBackData != null ? adInfo.trackBackData.requestId : null;
        final String creativeId = adInfo.trackId;
        final String popupType = isInstalled ? "apk_open_dialog" : "apk_install_dialog";
        // popupId is the popup type, an underscore and the current wall-clock millis; the same
        // popupId and showTimeMs are handed to both the click and dismiss listeners.
        final String popupId = popupType + "_" + System.currentTimeMillis();
        final long showTimeMs = System.currentTimeMillis();
        final String actionText = isInstalled ? "打开" : "安装";
        final String message = isInstalled
                ? StringConcatUtil.concat(appName, " 已安装完成，是否立即打开？")
                : StringConcatUtil.concat(appName, " 已下载完成，是否立即安装？");

        final Dialog dialog = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(actionText, new PositiveClickListener(this, isInstalled, activity, adInfo, onPositive, requestId, creativeId, popupType, popupId, actionText, showTimeMs))
                .setNegativeButton("稍后", null)
                .create();

        dialog.setOnDismissListener(new ReminderDismissListener(this, adInfo, callback, requestId, creativeId, popupType, popupId, showTimeMs));

        // Reminders in every context are dismissed and the map is cleared before this one is
        // registered; swapping these two lines would remove the new entry.
        dismissAll();
        dialogsByContext.put(activity, dialog);

        // 上报激活提醒监测链接
        trackingParams.put("__REMINDER_ACTIVATION_ACTION__", "1");
        InteractionTracker.trackAll(adInfo.reminderActivationMonitorUrls, trackingParams, null);

        // 激活提醒弹窗展示埋点
        AdTracker.getInstance().trackPopupShow(
                requestId, creativeId, popupType, popupId,
                "activation_reminder_show", true, null);

        dialog.show();
    }

    /** 回调：对话框显隐的外部通知 */
    public interface DialogCallback {
        void onShown();
        void onDismissed();
    }
}

/*
 * Turns a user click on an ad into reporting and then an action. handleButtonClick first reports
 * the click, through the ad's own tracker or its click monitor URLs, plus an AdTracker event built
 * by buildTrackParams. It then opens the landing page, launches an installed app through
 * tryOpenApp, or sends an install event to the InstallAdController, chosen by the controller's
 * status. clickAreaName maps the integer source type used throughout to a tracking label.
 * isDownloadButton, buildButtonText and shouldSkipClick all treat button interaction type 1 as a
 * download button.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tapsdk.tapad.model.entities.AdInfo;

import java.util.HashMap;
import java.util.List;

public final class AdClickUtils {

    @NonNull
    public static HashMap buildTrackParams(@NonNull AdInfo adInfo, @Nullable InstallAdController installController, int sourceType) {
        HashMap params = new HashMap();
        params.put("click_area", clickAreaName(sourceType));
        params.put("click_type", "interaction");
        params.put("source_type", sourceType);
        params.putAll(AdEventParams.interactionTypeParams(adInfo));
        if (installController != null) {
            params.putAll(AdEventParams.downloadStateParams(installController));
        }
        // An is_click_supplement value already put by those helpers is kept. Otherwise it is true
        // for every source type but 0, so a plain button click (0) is reported as not a
        // supplement.
        if (params.containsKey("is_click_supplement")) {
            return params;
        }
        params.put("is_click_supplement", sourceType != 0);
        return params;
    }

    /**
     * A null ad reports nothing. The ad's own tracker object takes precedence, and the monitor
     * URLs are then skipped. Otherwise the click monitor URLs resolved for this source type are
     * sent with the ad's monitor headers.
     */
    public static void reportClick(@Nullable AdInfo adInfo, int sourceType) {
        if (adInfo == null) return;
        if (adInfo.tapADTrackerObject != null) {
            adInfo.tapADTrackerObject.reportClick(sourceType);
            return;
        }
        List<String> urlList = UrlListUtils.resolveUrls(sourceType, adInfo.clickMonitorUrls);
        InteractionTracker.TrackerHolder.INSTANCE.trackClick(
                urlList,
                (HashMap) null,
                adInfo.getClickMonitorHeaderListWrapper()
        );
    }

    public static boolean isDownloadButton(@Nullable AdInfo adInfo) {
        // True only for a non-null ad whose button interaction type is 1; InteractionGuard uses
        // the same check.
        return adInfo != null && adInfo.btnInteractionInfo != null && adInfo.btnInteractionInfo.interactionType == 1;
    }

    @NonNull
    public static String buildButtonText(@Nullable AdInfo adInfo, boolean isShaking) {
        StringBuilder sb = new StringBuilder();
        if (isShaking) {
            sb.append("\u6447\u4e00\u6447");
        } else {
            sb.append("\u70b9\u51fb");
        }

        if (isDownloadButton(adInfo)) {
            sb.append("\u7acb\u5373\u4e0b\u8f7d"); // 立即下载
        } else {
            sb.append("\u67e5\u770b\u8be6\u60c5"); // 查看详情
        }

        return sb.toString();
    }

    /**
     * 处理按钮点击逻辑
     *
     * @param context             Activity上下文
     * @param adInfo              广告信息
     * @param installAdController 安装控制器
     * @param sourceType          请求sourceType
     * @param isReportClick       是否上报点击
     */
    public static void handleButtonClick(@NonNull Activity context, @NonNull AdInfo adInfo, @Nullable InstallAdController installAdController, int sourceType, boolean isReportClick, boolean isButtonExposed, @Nullable AdType adType) {
        // 汇报点击 埋点
        if (isReportClick) {
            // The click is reported before any navigation. The AdTracker event is sent only when
            // an ad type and track-back data exist, and a failure while building or sending it is
            // swallowed so that navigation still happens.
            if (adInfo != null) {
                AdClickUtils.reportClick(adInfo, sourceType);
                if (adType != null && adInfo.trackBackData != null) {
                    try {
                        HashMap trackParams = buildTrackParams(adInfo, installAdController, sourceType);
                        AdTracker.getInstance().reportAdClick(adInfo.trackBackData.requestId, adInfo.trackId, adType, trackParams);
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        // 没有按钮交互信息时直接打开落地页
        if (adInfo.btnInteractionInfo == null) {
            AdLandingLauncher.open(context, false, adInfo, installAdController);
            return;
        }

        // A non-download button that was not exposed also falls back to the landing page, while a
        // download button continues even when it was not exposed.
        boolean isCpa = isDownloadButton(adInfo);
        if (!isButtonExposed && !isCpa) {
            AdLandingLauncher.open(context, false, adInfo, installAdController);
            return;
        }

        // Without a controller the status defaults to 1. That path never reaches the status
        // switch, because it either launches an installed app or returns at the landing page
        // below.
        int status = installAdController != null ? installAdController.getInstallStatus() : 1;
        // 已安装则优先拉起
        if (adInfo.appInfo != null && PackageChecker.isInstalled(context, adInfo.appInfo.packageName)) {
            tryOpenApp(context, adInfo);
            return;
        }
        // With no controller there is nothing to drive a download, so the landing page opens with
        // a null controller.
        if (installAdController == null) {
            AdLandingLauncher.open(context, false, adInfo, null);
            return;
        }

        RewardEvent adEvent;
        // Statuses 1 and 5 start a download, 2 is ignored and 3 resumes the download. Any other
        // status sends an installed event for a valid downloaded APK, and a load event otherwise.
        if (status == 1 || status == 5) {
            adEvent = new InstallAdController.AdStartEvent(adInfo);
        } else {
            if (status == 2) {
                return;
            }
            // For example, status 4 with a valid downloaded APK yields AdInstalledEvent, and
            // status 4 without one yields AdLoadEvent.
            adEvent = status == 3 ? new InstallAdController.AdResumeDownloadEvent()
                    : ApkFileValidator.isDownloadedApkValid(context, adInfo) ? new InstallAdController.AdInstalledEvent(adInfo) : new InstallAdController.AdLoadEvent(adInfo);
        }
        // Each click that gets here hands exactly one event to the controller.
        installAdController.handleEvent(adEvent);
    }

    @NonNull
    public static String clickAreaName(int sourceType) {
        // Source types 0 to 16 have fixed labels. Any other value, including a negative one, gets
        // a label built by TextUtil.appendInt from unknown_ and the number.
        switch (sourceType) {
            case 0:
                return "button";
            case 1:
                return "hot_zone";
            case 2:
                return "shake_trigger";
            case 3:
                return "content_area";
            case 4:
                return "shake_x_degree";
            case 5:
                return "shake_y_degree";
            case 6:
                return "shake_z_degree";
            case 7:
                return "shake_x_speed";
            case 8:
                return "shake_y_speed";
            case 9:
                return "shake_z_speed";
            case 10:
                return "close_transfer";
            case 11:
                return "auto_interaction";
            case 12:
                return "popup_window_btn_click";
            case 13:
                return "popup_window_slide";
            case 14:
                return "icon_click";
            case 15:
                return "floating_click";
            case 16:
                return "notification";
            default:
                return TextUtil.appendInt("unknown_", sourceType);
        }
    }

    public static boolean tryOpenApp(@NonNull Activity context, @NonNull AdInfo adInfo) {
        // Returns true only when something was launched. It needs a non-empty package name and an
        // installed app, and a null argument gives false.
        if (context == null || adInfo == null || adInfo.appInfo == null || TextUtils.isEmpty(adInfo.appInfo.packageName)) {
            return false;
        }
        boolean opened = false;
        if (!PackageChecker.isInstalled(context, adInfo.appInfo.packageName)) {
            return false;
        }
        // A non-empty deep link on the button is tried first, and only its failure falls through
        // to the package launch.
        if (adInfo.btnInteractionInfo != null && !TextUtils.isEmpty(adInfo.btnInteractionInfo.deepLink)) {
            final String packageName1 = adInfo.appInfo != null ? adInfo.appInfo.packageName : null;
            if (DeeplinkHandler.tryOpen(context, adInfo.btnInteractionInfo, adInfo, packageName1)) {
                return true;
            }
        }
        // 统一走 deeplink 优先策略，无法拉起再回退包名启动
        final String packageName = adInfo.appInfo.packageName;
        try {
            final Intent pkgLaunch = PackageChecker.getLaunchIntent(context, packageName);
            // A package with no launch intent is marked not launchable in AppListFilter. Any
            // exception while starting the activity is swallowed and the method returns false.
            if (pkgLaunch != null) {
                ContextUtil.resolve((Context) context).startActivity(pkgLaunch);
                opened = true;
            } else {
                AppListFilter.Holder.INSTANCE.markNotLaunchable(packageName);
            }
        } catch (Exception ignored) {
        }
        if (!opened) {
            final String clName1 = adInfo.appInfo.packageName;
        }
        return opened;
    }

    /**
     * 检查是否应该跳过广告点击
     */
    public static boolean shouldSkipClick(@NonNull Context context, @Nullable InstallAdController installAdController, @Nullable AdInfo adInfo) {
        // True means the install flow should be skipped. That happens for missing info, a
        // non-download type, an app that is already installed, or no controller. With a
        // controller, only status 4 skips, so status 1 returns false.
        if (adInfo == null || adInfo.btnInteractionInfo == null) {
            return true;
        }

        // 只有下载类型需要处理安装逻辑
        if (adInfo.btnInteractionInfo.interactionType != 1) {
            return true;
        }

        // 如果应用已安装，跳过安装逻辑
        if (adInfo.appInfo != null && adInfo.appInfo.packageName != null && PackageChecker.isInstalled(context, adInfo.appInfo.packageName)) {
            return true;
        }

        // 有安装控制器时按其状态判断
        if (installAdController != null) {
            return installAdController.getInstallStatus() == 4;
        }

        return true;
    }

}

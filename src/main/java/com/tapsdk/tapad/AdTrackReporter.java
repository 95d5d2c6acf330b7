/*
 * Builds and sends tracking events for the APK download and install stages through the AdTracker
 * singleton. Methods that take an AdInfo first require trackBackData, then gather shared fields
 * with buildAppParams and getPackageName. They chain an EventBuilder with request id, track id, ad
 * type, package name and stage-specific values before calling trackEvent. Install methods that
 * take AdTrackParams start from buildDownloadParams instead. Every send is skipped while
 * tracker.enabled is false, and exceptions thrown while building or sending the event are caught
 * and dropped, so callers see no failure.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tapsdk.tapad.model.entities.AdInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class AdTrackReporter {

    // ==================== APK下载流程追踪 ====================

    public static void reportInstallDetected(@Nullable String requestId, @Nullable String trackId, @NonNull String installedPackage, long installDuration, @Nullable String installMethod, @Nullable String triggerSource) {
        // This variant has no AdTrackParams or AdInfo, so it fills the shared fields inline and
        // passes a null AdType to putAdInfo. It fixes detection_source to "restart" and reports
        // under the same event code as reportInstallSuccess. install_method is stored even when
        // null, since HashMap accepts null values.
        HashMap<String, Object> params = new HashMap<>();
        params.put("download_type", "apk");
        params.put("install_type", "apk");
        params.put("installed_package", installedPackage);
        params.put("detection_source", "restart");
        params.put("install_method", installMethod);

        // A null or empty trigger source leaves the install_trigger_source key out rather than
        // sending an empty value.
        if (triggerSource != null && !triggerSource.isEmpty()) {
            params.put("install_trigger_source", triggerSource);
        }

        // The parameter map is built before the enabled check, so it is built even when tracking
        // is disabled.
        AdTracker tracker = AdTracker.getInstance();
        if (tracker.enabled) {
            try {
                Map<String, Object> eventParams = new EventBuilder().setRequestId(requestId).setTrackId(trackId).putAdInfo((AdType) null).put("package_name", installedPackage).put("install_duration", installDuration).putAll(params).build();
                tracker.trackEvent("da428e08", eventParams);
            } catch (Exception e) {
            }
        }
    }

    /**
     * 上报应用下载开始事件
     *
     * @param adInfo 广告信息
     * @param adType 广告样式
     */
    public static void reportDownloadStart(@Nullable AdInfo adInfo, @NonNull AdType adType) {
        // Without trackBackData there is no request id, so the event is dropped silently. The
        // later dereference of adInfo.trackBackData relies on this check having passed.
        if (!hasTrackBackData(adInfo)) return;

        HashMap<String, Object> params = buildAppParams(adInfo);
        // app_size is the readable string from getAppNameOrSize, for example "1.5 MB" or
        // "unknown", not a byte count.
        params.put("app_size", getAppNameOrSize(adInfo));

        AdTracker tracker = AdTracker.getInstance();
        String requestId = adInfo.trackBackData.requestId;
        String trackId = adInfo.trackId;
        String packageName = getPackageName(adInfo);
        String downloadUrl;
        // Only the first APK URL is reported. A null appInfo, a null list or an empty list all
        // give "unknown".
        if (adInfo.appInfo != null && adInfo.appInfo.apkUrls != null && !adInfo.appInfo.apkUrls.isEmpty()) {
            downloadUrl = adInfo.appInfo.apkUrls.get(0).url;
        } else {
            downloadUrl = "unknown";
        }

        if (tracker.enabled) {
            try {
                Map<String, Object> eventParams = new EventBuilder().setRequestId(requestId).setTrackId(trackId).putAdInfo(adType).put("package_name", packageName).put("download_url", downloadUrl).putAll(params).build();
                tracker.trackEvent("95cbc47a", eventParams); // reportDownloadStart
            } catch (Exception e) {
            }
        }
    }

    /**
     * 上报应用下载完成事件
     *
     * @param adInfo         广告信息
     * @param adType         广告样式
     * @param downloadTimeMs 下载时长（毫秒）
     * @param fileSizeBytes  文件大小（字节）
     */
    public static void reportDownloadComplete(@Nullable AdInfo adInfo, @NonNull AdType adType, long downloadTimeMs, long fileSizeBytes) {
        // Same gate as the other AdInfo-based reporters: a null adInfo or trackBackData returns
        // before any field is read.
        if (!hasTrackBackData(adInfo)) return;

        HashMap<String, Object> params = buildAppParams(adInfo);

        AdTracker tracker = AdTracker.getInstance();
        String requestId = adInfo.trackBackData.requestId;
        String trackId = adInfo.trackId;
        String packageName = getPackageName(adInfo);

        if (tracker.enabled) {
            try {
                // Duration and size are passed through unchanged, in milliseconds and bytes, with
                // no check for zero or negative values.
                Map<String, Object> eventParams = new EventBuilder().setRequestId(requestId).setTrackId(trackId).putAdInfo(adType).put("package_name", packageName).put("download_duration", downloadTimeMs).put("file_size", fileSizeBytes).putAll(params).build();
                tracker.trackEvent("57c0fe07", eventParams);
            } catch (Exception e) {
            }
        }
    }

    /**
     * 上报应用下载错误事件
     *
     * @param errorCode    错误代码
     * @param adType       广告类型
     * @param adInfo       广告信息
     * @param errorMessage 错误信息
     */
    public static void reportDownloadError(int errorCode, @NonNull AdType adType, @Nullable AdInfo adInfo, @NonNull String errorMessage) {
        // The error code and message are only attached once the trackBackData gate passes, so
        // errors for ads without trackBackData are never reported.
        if (!hasTrackBackData(adInfo)) return;

        HashMap<String, Object> params = buildAppParams(adInfo);

        AdTracker tracker = AdTracker.getInstance();
        String requestId = adInfo.trackBackData.requestId;
        String trackId = adInfo.trackId;
        String packageName = getPackageName(adInfo);

        if (tracker.enabled) {
            try {
                Map<String, Object> eventParams = new EventBuilder().setRequestId(requestId).setTrackId(trackId).putAdInfo(adType).put("package_name", packageName).put("error_code", errorCode).put("error_message", errorMessage).putAll(params).build();
                tracker.trackEvent("ebb3b947", eventParams);
            } catch (Exception e) {
            }
        }
    }

    /**
     * 上报应用下载暂停事件
     *
     * @param adInfo             广告信息
     * @param adType             广告样式
     * @param progressPercentage 当前进度百分比
     */
    public static void reportDownloadPause(int progressPercentage, @NonNull AdType adType, @Nullable AdInfo adInfo) {
        if (!hasTrackBackData(adInfo)) return;

        HashMap<String, Object> params = buildAppParams(adInfo);
        // The pause reason is always "user_pause", whatever caused the pause. Only the progress
        // value comes from the caller.
        params.put("pause_reason", "user_pause");
        params.put("progress_when_paused", progressPercentage);

        AdTracker tracker = AdTracker.getInstance();
        String requestId = adInfo.trackBackData.requestId;
        String trackId = adInfo.trackId;
        String packageName = getPackageName(adInfo);

        if (tracker.enabled) {
            try {
                Map<String, Object> eventParams = new EventBuilder().setRequestId(requestId).setTrackId(trackId).putAdInfo(adType).put("package_name", packageName).putAll(params).build();
                tracker.trackEvent("ee00dc91", eventParams);
            } catch (Exception e) {
            }
        }
    }

    /**
     * 上报应用下载恢复事件
     *
     * @param adInfo       广告信息
     * @param adType       广告样式
     * @param resumeReason 恢复原因
     */
    public static void reportDownloadResume(@NonNull AdType adType, @Nullable AdInfo adInfo, @NonNull String resumeReason) {
        if (!hasTrackBackData(adInfo)) return;

        HashMap<String, Object> params = buildAppParams(adInfo);
        // resume_reason is copied as given, so the caller decides its vocabulary.
        params.put("resume_reason", resumeReason);

        AdTracker tracker = AdTracker.getInstance();
        String requestId = adInfo.trackBackData.requestId;
        String trackId = adInfo.trackId;
        String packageName = getPackageName(adInfo);

        if (tracker.enabled) {
            try {
                Map<String, Object> eventParams = new EventBuilder().setRequestId(requestId).setTrackId(trackId).putAdInfo(adType).put("package_name", packageName).putAll(params).build();
                tracker.trackEvent("e9250d84", eventParams);
            } catch (Exception e) {
            }
        }
    }

    /**
     * 上报下载进度更新事件（仅在进度为10的倍数时上报）
     */
    public static void reportDownloadProgress(@Nullable AdInfo adInfo, @NonNull AdType adType, int progressPercentage, long downloadedBytes, long totalBytes, double downloadSpeed) {
        // Progress is sampled at multiples of ten. For example, 30 is sent and 37 is dropped.
        // Nothing here suppresses a repeated value, so reporting 30 twice sends two events.
        if (!hasTrackBackData(adInfo) || progressPercentage % 10 != 0) return;

        HashMap<String, Object> params = buildAppParams(adInfo);

        AdTracker tracker = AdTracker.getInstance();
        String requestId = adInfo.trackBackData.requestId;
        String trackId = adInfo.trackId;
        String packageName = getPackageName(adInfo);

        if (tracker.enabled) {
            try {
                // Speed is passed through as the caller computed it; no unit conversion happens
                // here.
                Map<String, Object> eventParams = new EventBuilder().setRequestId(requestId).setTrackId(trackId).putAdInfo(adType).put("package_name", packageName).put("progress_percent", progressPercentage).put("downloaded_bytes", downloadedBytes).put("total_bytes", totalBytes).put("download_speed", downloadSpeed).putAll(params).build();
                tracker.trackEvent("20057761", eventParams);
            } catch (Exception e) {
            }
        }
    }

    // ==================== APK安装流程追踪 ====================

    /**
     * 上报APK安装开始事件
     */
    public static void reportInstallStart(@NonNull AdTrackParams trackParams, @NonNull AdType adType, @NonNull String apkFilePath, long fileSize, boolean targetAlreadyInstalled) {
        // The install stage starts from buildDownloadParams, because this path has AdTrackParams
        // rather than an AdInfo.
        HashMap<String, Object> params = buildDownloadParams(trackParams);
        params.put("install_type", "apk");
        params.put("file_path", apkFilePath);
        params.put("file_size", fileSize);
        params.put("target_already_installed", targetAlreadyInstalled);
        // The trigger source is fixed to "video_page" for every install start reported through
        // this method.
        params.put("install_trigger_source", "video_page"); // 安装触发来源

        // 权限状态信息
        Context context = AppContextHolder.appContext;
        // can_request_package_installs is only present when an application context is held.
        // Without one, the key is absent rather than false.
        if (context != null) {
            int status = InstallPermissionChecker.checkStatus(context);
            // A checkStatus result of 1 or 2 counts as having the install permission. Any other
            // value is reported as false.
            boolean hasPermission = (status == 1 || status == 2);
            params.put("can_request_package_installs", hasPermission);
        }

        // APK本地路径信息
        if (apkFilePath != null && !apkFilePath.isEmpty() && AppContextHolder.appContext != null) {
            // apk_install_path is only added for a non-empty path while an application context is
            // held.
            Boolean isAutoGrant = FlagHolder.autoGrant;
            String apkInstallPath;
            if (TextUtils.isEmpty(apkFilePath)) {
                apkInstallPath = "empty";
            } else {
                try {
                    File file = new File(apkFilePath);
                    String absPath = file.getAbsolutePath();
                    String canonicalPath;
                    // When canonicalisation throws, the absolute path is reused, so the two
                    // compare equal and the plain absolute path is reported.
                    try {
                        canonicalPath = file.getCanonicalPath();
                    } catch (Exception e) {
                        canonicalPath = file.getAbsolutePath();
                    }

                    // Differing paths are reported as "absolute -> canonical". For example,
                    // "/a/./b.apk" gives "/a/./b.apk -> /a/b.apk", which exposes symlinks or dot
                    // segments.
                    if (absPath.equals(canonicalPath)) {
                        apkInstallPath = absPath;
                    } else {
                        apkInstallPath = absPath + " -> " + canonicalPath;
                    }
                } catch (Exception e) {
                    // Any other failure reports the raw path with the exception message appended,
                    // so the event is still sent.
                    apkInstallPath = apkFilePath + " (error: " + e.getMessage() + ")";
                }
            }
            params.put("apk_install_path", apkInstallPath);
        }

        AdTracker tracker = AdTracker.getInstance();
        String requestId = trackParams.requestId;
        String trackId = trackParams.trackId;
        String packageName = trackParams.packageName;

        if (tracker.enabled) {
            try {
                Map<String, Object> eventParams = new EventBuilder().setRequestId(requestId).setTrackId(trackId).putAdInfo(adType).put("package_name", packageName).putAll(params).build();
                tracker.trackEvent("0be30a48", eventParams);
            } catch (Exception e) {
            }
        }
    }

    /**
     * 上报APK安装成功事件 - code: da428e08
     */
    public static void reportInstallSuccess(long installDuration, @NonNull AdType adType, @NonNull AdTrackParams trackParams, @NonNull String installedPackage, @Nullable String installMethod, @Nullable String triggerSource, boolean targetAlreadyInstalled) {
        // package_name here is installedPackage, not trackParams.packageName, so the event names
        // the package that was actually detected.
        HashMap<String, Object> params = buildDownloadParams(trackParams);
        params.put("install_type", "apk");
        params.put("installed_package", installedPackage);
        params.put("target_already_installed", targetAlreadyInstalled);
        params.put("install_method", installMethod);

        if (triggerSource != null && !triggerSource.isEmpty()) {
            params.put("install_trigger_source", triggerSource);
        }

        AdTracker tracker = AdTracker.getInstance();
        String requestId = trackParams.requestId;
        String trackId = trackParams.trackId;

        if (tracker.enabled) {
            try {
                Map<String, Object> eventParams = new EventBuilder().setRequestId(requestId).setTrackId(trackId).putAdInfo(adType).put("package_name", installedPackage).put("install_duration", installDuration).putAll(params).build();
                tracker.trackEvent("da428e08", eventParams); // code: da428e08
            } catch (Exception e) {
            }
        }
    }

    /**
     * 上报APK安装失败事件
     */
    public static void reportInstallError(@NonNull AdTrackParams trackParams, @NonNull AdType adType, int errorCode, @NonNull String errorMessage, @NonNull String failReason, @NonNull String reportSource) {
        // target_already_installed is always false on this path, unlike reportInstallStart and
        // reportInstallSuccess, where the caller supplies it.
        HashMap<String, Object> params = buildDownloadParams(trackParams);
        params.put("install_type", "apk");
        params.put("fail_reason", failReason);
        params.put("target_already_installed", false);
        params.put("report_source", reportSource);

        long fileSize = trackParams.appSize;
        // file_size is only sent for a positive appSize, so an unknown size of 0 leaves the key
        // out.
        if (fileSize > 0) {
            params.put("file_size", fileSize);
        }

        // 权限状态信息
        Context context = AppContextHolder.appContext;
        if (context != null) {
            int status = InstallPermissionChecker.checkStatus(context);
            boolean hasPermission = (status == 1 || status == 2);
            params.put("can_request_package_installs", hasPermission);
        }

        AdTracker tracker = AdTracker.getInstance();
        String requestId = trackParams.requestId;
        String trackId = trackParams.trackId;
        String packageName = trackParams.packageName;

        if (tracker.enabled) {
            try {
                // error_code and error_message go on the builder, while fail_reason and
                // report_source travel in params.
                Map<String, Object> eventParams = new EventBuilder().setRequestId(requestId).setTrackId(trackId).putAdInfo(adType).put("package_name", packageName).put("error_code", errorCode).put("error_message", errorMessage).putAll(params).build();
                tracker.trackEvent("4031fd86", eventParams); // code: 4031fd86
            } catch (Exception e) {
            }
        }
    }

    // ==================== 辅助方法 ====================

    /**
     * 构建下载相关参数
     */
    @NonNull
    public static HashMap<String, Object> buildDownloadParams(@NonNull AdTrackParams trackParams) {
        // Returns a new mutable map on each call, so callers can add stage-specific keys without
        // affecting other events.
        HashMap<String, Object> params = new HashMap<>();
        params.put("download_type", "apk");

        // 应用信息
        String appName = trackParams.appName != null ? trackParams.appName : "unknown";
        // A null appName becomes "unknown", so app_name is always present.
        params.put("app_name", appName);

        // 媒体ID（特殊处理：仅当大于0时才上报）
        if (trackParams.mediaId > 0) {
            // media_id is sent as a string and only when positive. A mediaId of 0 or below omits
            // the key.
            params.put("media_id", String.valueOf(trackParams.mediaId));
        }

        // 广告信息
        if (trackParams.bidRequestId != null && !trackParams.bidRequestId.isEmpty()) {
            // The bid request id and video ids are only added when non-null and non-empty.
            // videoIds is stored as the same object, not a copy.
            params.put("adn_bid_request_id", trackParams.bidRequestId);
        }

        // 视频ID
        if (trackParams.videoIds != null && !trackParams.videoIds.isEmpty()) {
            params.put("vids", trackParams.videoIds);
        }
        return params;
    }

    /**
     * 构建应用相关参数
     */
    @NonNull
    public static HashMap<String, Object> buildAppParams(@Nullable AdInfo adInfo) {
        HashMap<String, Object> params = new HashMap<>();
        // Produces the same base keys as buildDownloadParams, but from an AdInfo and without the
        // bid request id or video ids.
        params.put("download_type", "apk");

        // 应用信息
        String appName = adInfo != null && adInfo.appInfo != null && adInfo.appInfo.appName != null ? adInfo.appInfo.appName : "unknown";
        // Any null along adInfo, appInfo or appName yields "unknown".
        params.put("app_name", appName);

        // 媒体ID（特殊处理：仅当大于0时才上报）
        String mediaId = adInfo != null && adInfo.mediaId > 0 ? String.valueOf(adInfo.mediaId) : null;
        // media_id is present only when adInfo.mediaId is positive. A null adInfo or a mediaId of
        // 0 leaves it out.
        if (mediaId != null && mediaId.length() > 0) {
            params.put("media_id", mediaId);
        }

        return params;
    }

    /**
     * 获取包名，处理空值情况
     */
    @NonNull
    public static String getPackageName(@Nullable AdInfo adInfo) {
        // Defaults to "unknown" so event builders always receive a non-null package name.
        String packageName = "unknown";
        if (adInfo != null && adInfo.appInfo != null && adInfo.appInfo.packageName != null) {
            packageName = adInfo.appInfo.packageName;
        }
        return packageName;
    }

    /**
     * 获取应用大小描述字符串
     */
    @NonNull
    public static String getAppNameOrSize(@Nullable AdInfo adInfo) {
        // 优先使用AppInfo中已有的大小描述
        if (adInfo != null && adInfo.appInfo != null && adInfo.appInfo.appSize != null && !adInfo.appInfo.appSize.isEmpty() && !adInfo.appInfo.appSize.startsWith("0")) {
            // A ready-made appSize string wins unless it is empty or starts with "0". A value such
            // as "0 MB" falls through to the byte count.
            return adInfo.appInfo.appSize;
        }

        // 回退到字节数换算
        long sizeBytes = adInfo != null && adInfo.appInfo != null && adInfo.appInfo.fileSize > 0 ? adInfo.appInfo.fileSize : 0;

        // A fileSize of zero or below, or missing appInfo, skips the conversion and ends at
        // "unknown".
        if (sizeBytes > 0) {
            // Units step by 1024 with one decimal place, and the largest fitting unit is chosen.
            // For example, 1,572,864 bytes gives "1.5 MB" and 500 bytes gives "500 B".
            // String.format uses the default locale, so the decimal separator may be a comma.
            if (sizeBytes >= 1024 * 1024 * 1024) {
                return String.format("%.1f GB", sizeBytes / (1024.0 * 1024.0 * 1024.0));
            } else if (sizeBytes >= 1024 * 1024) {
                return String.format("%.1f MB", sizeBytes / (1024.0 * 1024.0));
            } else if (sizeBytes >= 1024) {
                return String.format("%.1f KB", sizeBytes / 1024.0);
            } else {
                return sizeBytes + " B";
            }
        }

        return "unknown";
    }

    /**
     * Sends app_size on its own event code, gated and built the same way as reportDownloadStart
     * but without the download URL.
     */
    public static void reportAppSize(@Nullable AdInfo adInfo, @NonNull AdType adType) {
        if (!hasTrackBackData(adInfo)) return;

        HashMap<String, Object> params = buildAppParams(adInfo);
        params.put("app_size", getAppNameOrSize(adInfo));

        AdTracker tracker = AdTracker.getInstance();
        String requestId = adInfo.trackBackData.requestId;
        String trackId = adInfo.trackId;
        String packageName = getPackageName(adInfo);

        if (tracker.enabled) {
            try {
                Map<String, Object> eventParams = new EventBuilder().setRequestId(requestId).setTrackId(trackId).putAdInfo(adType).put("package_name", packageName).putAll(params).build();

                tracker.trackEvent("4e8f1de8", eventParams);
            } catch (Exception e) {
            }
        }
    }

    /**
     * 检查广告信息是否有效
     */
    public static boolean hasTrackBackData(@Nullable AdInfo adInfo) {
        // Gate for every AdInfo-based reporter. It checks only that adInfo and its trackBackData
        // are non-null, not that requestId is set.
        return adInfo != null && adInfo.trackBackData != null;
    }
}

/*
 * Handles a finished download: it reports tracking events, then opens a non-APK file in a viewer
 * or sends an APK to the install screen. Tracking reuses one parameter map whose event_type is
 * rewritten for each report: 18 on entry, 8 before installation, and 9 later if the package is
 * already installed. The install path is debounced through a shared last-click time and starts a
 * translucent stub activity from an application context.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import androidx.core.content.FileProvider;

import com.tapsdk.tapad.stub.activity.Stub_Install_or_OpenApp_Translucent_Activity;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 下载管理工具类
 */
public final class DownloadUtils {

    /**
     * urls must be non-null, and nothing is reported when it is empty. info2.fileName decides
     * between APK and other files, so it must be non-null when the file exists.
     */
    public static void openFile(final String path, final File file, List<String> urls, final WebDownloadInfo info2, final Context context) {
        HashMap hashmap = new HashMap();
        if (!urls.isEmpty()) {
            hashmap.put("timestamp", String.valueOf(System.currentTimeMillis()));
            hashmap.put("inner_browser_action_url", path);
            hashmap.put("interaction_type", String.valueOf(1));
            hashmap.put("event_type", String.valueOf(18));
            InteractionTracker.trackAll(urls, hashmap, null);
        }
        // The entry event is reported even when the file is missing; only the open step is
        // skipped.
        if (file == null || !file.exists()) return;
        try {
            // 非apk文件
            if (!info2.fileName.endsWith(".apk")) {
                // The authority is the app package name plus a fixed suffix and must match a
                // FileProvider declared for the app; the MIME type comes from the content
                // resolver.
                Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".com.tds.ad.fileprovider", file);
                Intent intent = new Intent("android.intent.action.VIEW");
                // A new task is needed because context need not be an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(uri, context.getContentResolver().getType(uri));
                context.startActivity(intent);
                return;
            }

            // apk文件尝试进入安装页面
            if (!urls.isEmpty()) {
                hashmap.put("event_type", String.valueOf(8));
                InteractionTracker.trackAll(urls, hashmap, null);
                (new AsyncUtils.CallbackTask<>((Callable) () -> ApkInfoReader.readPackageName(context, file))).start(AsyncUtils.ioExecutor, new AsyncUtils.ResultCallback() {

                    @Override
                    public void onError(Exception e) {

                    }

                    @Override
                    public void onSuccess(Object result) {
                        String pkg = (String) result;
                        if (PackageChecker.isInstalled(context, pkg)) {
                            hashmap.put("event_type", String.valueOf(9));
                            InteractionTracker.trackAll(urls, hashmap, null);
                        }
                    }
                });
            }
            // 启动安装页
            Context activityContext = ContextUtil.findActivity(context);
            AdType adtype = AdType.InterstitialAd;
            long elapsedRealtime = SystemClock.elapsedRealtime();
            // 500ms 内的重复调用直接忽略
            if (elapsedRealtime - InstallClickGuard.lastClickTime > 500L) {
                InstallClickGuard.lastClickTime = elapsedRealtime;
                Context ctx;
                // Prefers the stored application context, then the application context of the
                // found Activity; with neither, the install screen is not started.
                if (AppContextHolder.appContext != null) {
                    ctx = AppContextHolder.appContext.getApplicationContext();
                } else if (activityContext == null) {
                    ctx = null;
                } else {
                    ctx = activityContext.getApplicationContext();
                }
                if (ctx != null) {
                    try {
                        // An optional navigation handler gets a chance to act before the install
                        // activity starts.
                        if (NavigationHandlerHolder.handler != null) {
                            HashMap<String, Object> navigationParams = new HashMap<>();
                            navigationParams.put("intermediate_page_required", 1);
                            navigationParams.put("src", "install");
                            NavigationHandlerHolder.handler.handleNavigationIfEligible(ctx, navigationParams);
                        }
                        Intent intent = Stub_Install_or_OpenApp_Translucent_Activity.createIntent(ctx, file, null, adtype);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ctx.startActivity(intent);
                        return;
                    } catch (Throwable e) {
                        e.getMessage();
                        return;
                    }
                }
            }
        } catch (Throwable throwable) {
            // Any other failure, such as FileProvider rejecting the file or no activity handling
            // the view intent, is reported with the source tag DownloadUtils.
            HashMap hashmap1 = new HashMap();
            hashmap1.put("source", "DownloadUtils");
            InternalErrorReporter.report(TrackEvent.FAIL_TO_START_ACTION_VIEW, throwable, hashmap1);
        }
    }
}

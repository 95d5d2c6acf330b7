/*
 * Turns download-notification broadcasts into pause, resume, cancel or install actions.
 * buildIntentFilter registers five actions made of the package name plus a fixed suffix, and
 * onReceive matches them again by that suffix. Pause, resume and cancel go to the DownloadManager
 * held in the static weak reference. Cancel and install also clear the notification, and install
 * opens the system package installer through a FileProvider content URI. Each receiver handles
 * only broadcasts with no process id or with its own.
 */
package com.tapsdk.tapad.internal.runtime.download;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.tapsdk.tapad.DownloadManager;
import com.tapsdk.tapad.DownloadNotifier;
import com.tapsdk.tapad.StringAppender;

import java.io.File;
import java.lang.ref.WeakReference;

public class ApkNotificationReceiver extends BroadcastReceiver {

    /**
     * Filled on first use and then reused. It is volatile so other threads see the value once it
     * is set. If getPackageName throws, a fixed fallback name is used instead.
     */
    public static volatile String cachedPackageName;

    /**
     * onReceive matches actions with endsWith(suffix), so the string returned here must end with
     * suffix for the filter and the dispatch to agree.
     */
    public static String buildActionName(Context context, String suffix) {
        if (cachedPackageName == null) {
            try {
                cachedPackageName = context.getPackageName();
            } catch (Exception e) {
                cachedPackageName = "com.tapsdk.tapad.internal.runtime";
            }
        }
        return StringAppender.appendTwo(new StringBuilder(), cachedPackageName, suffix);
    }

    /**
     * Compared with the "process_id" extra. A broadcast without that extra (default -1) is handled
     * by every receiver; one with a different id is ignored.
     */
    public final int processId;

    /**
     * Held weakly and static, so it is shared by all receivers. When it is unset or its referent
     * is gone, pause, resume and cancel do nothing, but cancel's notification cleanup still runs.
     */
    public static WeakReference<DownloadManager> downloadControllerRef;

    public ApkNotificationReceiver(int processId) {
        super();
        this.processId = processId;
    }

    /**
     * Each suffix added here needs a matching endsWith branch in onReceive, and the reverse, or
     * the broadcast is either never delivered or delivered and ignored.
     */
    public static IntentFilter buildIntentFilter(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(buildActionName(context, "_download_pause"));
        intentFilter.addAction(buildActionName(context, "_download_resume"));
        intentFilter.addAction(buildActionName(context, "_download_cancel"));
        intentFilter.addAction(buildActionName(context, "_notification_delete"));
        intentFilter.addAction(buildActionName(context, "_download_install"));
        return intentFilter;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) return;

        int actionProcessId = intent.getIntExtra("process_id", -1);
        // For example, with processId 7, an extra of 7 or a missing extra passes, while an extra
        // of 3 returns here.
        if (actionProcessId != -1 && actionProcessId != processId) return;

        int downloadId = intent.getIntExtra("download_id", -1);
        intent.getIntExtra("callback_id", -1);
        int notificationId = intent.getIntExtra("notification_id", -1);
        String filePath = intent.getStringExtra("file_path");
        intent.getStringExtra("title");
        intent.getStringExtra("package_name");

        if (action.endsWith("_download_pause")) {
            DownloadManager controller = downloadControllerRef != null ? downloadControllerRef.get() : null;
            if (controller != null) {
                controller.pause(downloadId);
            }
        } else if (action.endsWith("_download_resume")) {
            DownloadManager controller = downloadControllerRef != null ? downloadControllerRef.get() : null;
            if (controller != null) {
                controller.resume(downloadId);
            }
        } else if (action.endsWith("_download_cancel") || action.endsWith("_notification_delete")) {
            DownloadManager controller = downloadControllerRef != null ? downloadControllerRef.get() : null;
            if (controller != null) {
                controller.cancel(downloadId);
            }

            // A missing "notification_id" extra gives -1, and zero is also skipped, so only
            // positive ids are cancelled.
            if (notificationId > 0) {
                try {
                    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (nm != null) {
                        nm.cancel(notificationId);
                    }
                } catch (Exception e) {
                    e.getMessage();
                }
            }
            // Keyed by the download id rather than the notification id, and runs even when no
            // controller is reachable.
            DownloadNotifier dn = DownloadNotifier.getInstance(context);
            if (dn != null) {
                dn.removeNotification(downloadId);
            }
        } else if (action.endsWith("_download_install") && !TextUtils.isEmpty(filePath)) {
            if (notificationId > 0) {
                try {
                    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (nm != null) {
                        nm.cancel(notificationId);
                    }
                } catch (Exception e) {
                    e.getMessage();
                }
            }

            try {
                File apkFile = new File(filePath);
                // The notification is already gone at this point, so a missing file leaves neither
                // a notification nor an installer.
                if (apkFile.exists()) {
                    Intent installIntent = new Intent(Intent.ACTION_VIEW);
                    Uri apkUri;
                    // The authority is the package name plus a fixed suffix and must match a
                    // provider declared for this app. getUriForFile throws
                    // IllegalArgumentException otherwise, or when the file lies outside the
                    // provider's paths, and the catch below absorbs it.
                    apkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".com.tds.ad.fileprovider", apkFile);
                    // Lets the installer read the content URI, which it could not open otherwise.
                    installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                    // A receiver's Context is not an Activity, and startActivity from such a
                    // context needs a new task.
                    installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(installIntent);
                }
            } catch (Exception e) {
                e.getMessage();
            }
        }
    }
}

/*
 * Shows one system notification per download and moves it through five stages: preparing,
 * downloading, paused, complete and error. registerDownload stores a DownloadInfo and loads the
 * icon on a two-thread pool; the bitmap reaches the main thread later and redraws whichever stage
 * was shown last. Only showPreparingNotification gives a downloadId its notification ID, taken
 * from an increasing counter, and the other show methods do nothing until that mapping exists.
 * Layouts, view IDs and strings are looked up by name at run time, and a custom RemoteViews layout
 * is used unless checkCustomViewSupport turned it off. removeNotification cancels the notification
 * and clears the per-download maps.
 */
package com.tapsdk.tapad;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.FileProvider;

import com.tapsdk.tapad.internal.runtime.download.ApkNotificationReceiver;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 下载通知管理：准备中、下载进度、暂停、完成、失败通知
 */
public final class DownloadNotifier {

    /**
     * Shared by the channel made in createNotificationChannel and by every builder from
     * createBuilder, so every notification here posts to that one low-importance channel.
     */
    private static final String CHANNEL_ID = "dirichlet_download_channel";

    /**
     * Set only by getInstance; the constructor is public, so other instances with their own maps
     * and counter can still be built directly.
     */
    public static DownloadNotifier instance;
    /**
     * Holds the application context weakly; each method re-reads it and returns early once it has
     * been cleared.
     */
    public final WeakReference<Context> contextRef;
    public NotificationManager notificationManager;
    /**
     * Stops createNotificationChannel from registering the channel twice on the same instance.
     */
    public boolean channelCreated = false;
    /**
     * Maps downloadId to the system notification ID. Having a key here is what lets the
     * downloading, paused, complete and error methods post anything, and the delayed complete post
     * checks it again before notifying.
     */
    public final ConcurrentHashMap<Integer, Integer> notificationIds = new ConcurrentHashMap<>();
    /**
     * incrementAndGet runs before the first use, so the first notification ID given out is 10001.
     */
    public final java.util.concurrent.atomic.AtomicInteger notificationIdCounter = new java.util.concurrent.atomic.AtomicInteger(10000);
    /**
     * Lets a new preparing notification for the same package cancel one that an earlier downloadId
     * left on screen.
     */
    public final java.util.concurrent.ConcurrentHashMap<String, Integer> notificationIdsByPackage = new java.util.concurrent.ConcurrentHashMap<>();
    public final ConcurrentHashMap<Integer, DownloadInfo> downloadInfos = new ConcurrentHashMap<>();
    /**
     * When false, every stage uses the builder's standard text, progress bar and large icon
     * instead of the custom layout and its buttons.
     */
    public boolean customViewSupported = true;
    /**
     * Two worker threads for icon loads, because loadIcon blocks its thread until Glide returns a
     * bitmap.
     */
    public final java.util.concurrent.ExecutorService executor = java.util.concurrent.Executors.newFixedThreadPool(2);

    /**
     * Per-download divisor that keeps the custom progress bar's max within int range. It is set on
     * the first downloading update and kept until removeNotification.
     */
    public final java.util.HashMap<Integer, Integer> progressScales = new java.util.HashMap<>();

    /**
     * Re-posts the last state shown for each download, so a late icon keeps that state.
     */
    private final ConcurrentHashMap<Integer, Runnable> lastShown = new ConcurrentHashMap<>();

    /**
     * The channel and the layout mode are set up here, before any show method can run, and both
     * read the stored application context.
     */
    public DownloadNotifier(Context context) {
        this.contextRef = new WeakReference<>(context.getApplicationContext());
        createNotificationChannel();
        checkCustomViewSupport();
    }

    /**
     * Synchronized so that concurrent first calls create a single instance; after that the context
     * argument is ignored.
     */
    public static synchronized DownloadNotifier getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadNotifier(context);
        }
        return instance;
    }

    /**
     * Gets the NotificationManager on each call. If the context is already gone it stays null, and
     * every show method then returns without posting.
     */
    public final void createNotificationChannel() {
        Context context = contextRef.get();
        if (context == null) return;

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (!channelCreated) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "下载通知",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("下载进度通知");
            // No sound and no vibration, so the frequent progress reposts stay silent.
            channel.setSound(null, null);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
            channelCreated = true;
        }
    }

    /**
     * Replaces any earlier DownloadInfo for this id, along with any icon it held. Call it before
     * showPreparingNotification so the title and package name are known; without it, preparing
     * makes an info with no package and the same-package cancel is skipped.
     */
    public final void registerDownload(int downloadId, String title, String packageName, String iconUrl) {
        DownloadInfo info = new DownloadInfo(title, packageName);
        info.iconUrl = iconUrl;
        downloadInfos.put(downloadId, info);

        // A null or empty URL skips the fetch, and every stage then shows no icon.
        if (iconUrl != null && !iconUrl.isEmpty()) {
            fetchIcon(downloadId, info.iconUrl);
        }
    }

    /**
     * Title and package are fixed at construction. icon starts null and is filled on the main
     * thread by updateIcon.
     */
    public static final class DownloadInfo {
        public final String title;
        public final String packageName;
        public String iconUrl;
        public android.graphics.Bitmap icon;

        public DownloadInfo(String title, String packageName) {
            this.title = title;
            this.packageName = packageName;
        }
    }

    /**
     * Turns the custom layout off in two cases: one device manufacturer on API 27, or a sandbox
     * child process. In every other case it is turned on.
     */
    public final void checkCustomViewSupport() {
        boolean isXiaomi = false;
        try {
            // Build.MANUFACTURER is compared ignoring case; if the read throws, the check counts
            // as false.
            isXiaomi = "Xiaomi".equalsIgnoreCase(android.os.Build.MANUFACTURER);
        } catch (Exception ignored) {
        }

        if (isXiaomi && android.os.Build.VERSION.SDK_INT == 27) {
            customViewSupported = false;
            return;
        }

        // 运行在 sandbox 子进程中时不使用自定义布局
        boolean isSandboxed = false;
        Context context = contextRef.get();
        if (context != null) {
            try {
                String packageName = context.getPackageName();
                String processName = null;
                // Application.getProcessName exists only from API 28, so below that processName
                // stays null and the sandbox check is false.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                    processName = android.app.Application.getProcessName();
                }
                // Example: package "a.b" running in process "a.b:sandbox1" counts as sandboxed;
                // the main process "a.b" does not, since its name equals the package.
                isSandboxed = processName != null && 
                        !processName.equals(packageName) && 
                        processName.contains("sandbox");
            } catch (Exception ignored) {
            }
        }

        if (isSandboxed) {
            customViewSupported = false;
            return;
        }

        customViewSupported = true;
    }

    /**
     * The context is captured on the caller's thread. If it is already gone, no load is queued and
     * the icon stays null.
     */
    public final void fetchIcon(final int downloadId, final String iconUrl) {
        final Context context = contextRef.get();
        if (context == null) return;
        executor.execute(() -> loadIcon(context, iconUrl, downloadId));
    }

    /**
     * Glide's submit().get() blocks this pool thread until the bitmap is decoded. The result is
     * posted to the main looper so that updateIcon and the map writes run there. Any failure is
     * swallowed, and the notification keeps going without an icon.
     */
    private void loadIcon(Context context, String iconUrl, int downloadId) {
        try {
            android.graphics.Bitmap icon = com.bumptech.glide.Glide.with(context)
                    .asBitmap()
                    .load(iconUrl)
                    .submit()
                    .get();
            if (icon != null) {
                new android.os.Handler(android.os.Looper.getMainLooper())
                        .post(() -> updateIcon(downloadId, icon));
            }
        } catch (Exception e) {
             e.getMessage();
        }
    }

    /**
     * Stores the icon first, so any later show call picks it up. If no notification ID exists yet,
     * storing is all it does.
     */
    private void updateIcon(int downloadId, android.graphics.Bitmap icon) {
        DownloadInfo info = downloadInfos.get(downloadId);
        if (info != null) {
            info.icon = icon;
            if (icon != null) {
                Context context = contextRef.get();
                if (context == null || notificationManager == null) {
                    return;
                }
                Integer notificationId = notificationIds.get(downloadId);
                Runnable render = lastShown.get(downloadId);
                // Re-running the last stage's own call redraws it with the icon added, keeping
                // that stage's buttons, text and flags; without this, the fallback below would
                // replace, say, a paused view with a plain one.
                if (notificationId != null && render != null) {
                    render.run();
                    return;
                }
                // An ID with no stored stage gets a minimal notification: title, plus the icon in
                // the custom view or as the large icon.
                if (notificationId != null) {
                    DownloadInfo currentInfo = downloadInfos.get(downloadId);
                    if (currentInfo == null) {
                        return;
                    }

                    androidx.core.app.NotificationCompat.Builder builder = createBuilder(context);
                    builder.setContentTitle(currentInfo.title != null ? currentInfo.title : "下载中");

                    if (customViewSupported) {
                        RemoteViews customView = createRemoteViews(context);
                        customView.setImageViewBitmap(
                                context.getResources().getIdentifier(
                                        "tv_icon", "id", context.getPackageName()), icon);
                        builder.setCustomContentView(customView);
                    } else {
                        builder.setLargeIcon(icon);
                    }

                    Notification notification = builder.build();
                    notificationManager.notify(notificationId, notification);
                }
            }
        }
    }

    /**
     * The only method that assigns notification IDs, so it must run before any other stage for a
     * download. It makes a DownloadInfo with a null package when registerDownload was not called.
     */
    public final void showPreparingNotification(final int downloadId, final String title) {
        Context context = contextRef.get();
        if (context == null || notificationManager == null) return;

        DownloadInfo info = downloadInfos.get(downloadId);
        if (info == null) {
            info = new DownloadInfo(title, null);
            downloadInfos.put(downloadId, info);
        }

        // Example: download 7 for package P showed ID 10001; preparing download 8 for P cancels
        // 10001 and then maps P to download 8's ID.
        if (info.packageName != null) {
            Integer oldNotificationId = notificationIdsByPackage.get(info.packageName);
            if (oldNotificationId != null) {
                notificationManager.cancel(oldNotificationId);
                notificationIdsByPackage.remove(info.packageName);
            }
        }

        // Reuses an existing ID, so a repeated call, including a re-run from updateIcon, updates
        // the same notification instead of adding one.
        Integer notificationId = notificationIds.get(downloadId);
        if (notificationId == null) {
            notificationId = notificationIdCounter.incrementAndGet();
            notificationIds.put(downloadId, notificationId);
        }

        if (info.packageName != null) {
            notificationIdsByPackage.put(info.packageName, notificationId);
        }

        androidx.core.app.NotificationCompat.Builder builder = createBuilder(context);
        builder.setContentTitle(title);
        builder.setOngoing(true);
        builder.setAutoCancel(false);

        if (customViewSupported) {
            RemoteViews customView = createRemoteViews(context);
            customView.setTextViewText(context.getResources().getIdentifier(
                    "tv_title", "id", context.getPackageName()), title);
            // Max 100, progress 0 and indeterminate true give an animated bar while no byte counts
            // exist.
            customView.setProgressBar(context.getResources().getIdentifier(
                    "pb_progress", "id", context.getPackageName()), 100, 0, true);
            customView.setTextViewText(context.getResources().getIdentifier(
                    "tv_content", "id", context.getPackageName()), context.getString(context.getResources().getIdentifier(
                    "tapad_dirichlet_download_preparing", "string", context.getPackageName())));
            if (info.icon != null) {
                customView.setImageViewBitmap(
                        context.getResources().getIdentifier(
                                "tv_icon", "id", context.getPackageName()),
                        info.icon);
            }
            // The pause button is live even before any bytes arrive.
            bindPauseButton(context, customView, downloadId, notificationId, info);
            builder.setCustomContentView(customView);
            builder.setStyle(new androidx.core.app.NotificationCompat.DecoratedCustomViewStyle());
        } else {
            builder.setContentText(context.getString(context.getResources().getIdentifier(
                    "tapad_dirichlet_download_preparing", "string", context.getPackageName())));
            builder.setProgress(100, 0, true);
            if (info.icon != null) {
                builder.setLargeIcon(info.icon);
            }

            Intent cancelIntent = new Intent();
            // In the fallback view, tapping the body broadcasts the same "_download_pause" action
            // as the pause button.
            cancelIntent.setAction(ApkNotificationReceiver.buildActionName(context, "_download_pause"));
            cancelIntent.putExtra("download_id", downloadId);
            cancelIntent.putExtra("notification_id", notificationId);
            cancelIntent.putExtra("process_id", Process.myPid());
            // The request code is the notification ID, so each download's PendingIntents stay
            // separate; FLAG_UPDATE_CURRENT refreshes the extras of a matching one, and
            // FLAG_IMMUTABLE meets the mutability flag Android 12 requires.
            PendingIntent contentIntent = PendingIntent.getBroadcast(context, notificationId, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(contentIntent);
        }

        // Sent when the notification is dismissed; the receiver gets the same download,
        // notification and process IDs as the other actions.
        Intent deleteIntent = new Intent();
        deleteIntent.setAction(ApkNotificationReceiver.buildActionName(context, "_notification_delete"));
        deleteIntent.putExtra("download_id", downloadId);
        deleteIntent.putExtra("notification_id", notificationId);
        deleteIntent.putExtra("process_id", Process.myPid());
        final PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, notificationId, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setDeleteIntent(deletePendingIntent);

        final Notification notification = builder.build();
        // Plain assignment leaves FLAG_NO_CLEAR as the only flag, replacing the ones the builder
        // set from setOngoing and setOnlyAlertOnce.
        notification.flags = Notification.FLAG_NO_CLEAR;

        notificationManager.notify(notificationId, notification);
        // Records this call with the same title so updateIcon can redraw this stage.
        lastShown.put(downloadId, () -> showPreparingNotification(downloadId, title));
    }

    /**
     * Returns without posting until showPreparingNotification has given this download an ID, and
     * again after removeNotification.
     */
    public final void showDownloadingNotification(final int downloadId, final int percent, final long currentBytes,
                                              final long totalBytes, final long speedBytesPerSec) {
        Context context = contextRef.get();
        if (context == null || notificationManager == null) return;

        Integer notificationId = notificationIds.get(downloadId);
        if (notificationId == null) return;

        DownloadInfo info = downloadInfos.get(downloadId);
        final String title = info != null ? info.title : "下载中";

        // Example: total 10,000,000, current 4,000,000 and speed 1,000,000 B/s give 6 seconds.
        // Integer division truncates, and a speed of zero or less leaves 0.
        int remainingSeconds = 0;
        if (speedBytesPerSec > 0) {
            long remainingBytes = totalBytes - currentBytes;
            remainingSeconds = (int) (remainingBytes / speedBytesPerSec);
        }

        // 总大小超出 int 范围时按比例缩小进度条数值
        Integer scale = progressScales.get(downloadId);
        if (scale == null) {
            if (totalBytes > Integer.MAX_VALUE) {
                // Example: a total of 5,000,000,000 bytes gives 5,000,000,000 / 2,147,483,647 = 2,
                // plus 1 = 3, so the bar max is 1,666,666,666. The cached scale is used even if
                // later calls report a larger total.
                scale = (int) (totalBytes / Integer.MAX_VALUE) + 1;
            } else {
                scale = 1;
            }
            progressScales.put(downloadId, scale);
        }

        String contentText;
        // Binary units: 512 shows "512 B/s", 1,536 shows "1.5 KB/s", and 3,145,728 shows "3.0
        // MB/s". String.format uses the default locale, so the decimal mark can vary.
        if (speedBytesPerSec < 1024) {
            contentText = speedBytesPerSec + " B/s";
        } else if (speedBytesPerSec < 1024 * 1024) {
            contentText = String.format("%.1f KB/s", speedBytesPerSec / 1024.0);
        } else {
            contentText = String.format("%.1f MB/s", speedBytesPerSec / (1024.0 * 1024.0));
        }

        // Builds the remaining-time line as localized label, space, seconds, then the localized
        // unit string.
        final String subContentText = context.getString(context.getResources().getIdentifier(
                "tapad_dirichlet_download_last_duration", "string", context.getPackageName())) + " " + remainingSeconds + 
                context.getString(context.getResources().getIdentifier(
                        "tapad_dirichlet_str_seconds", "string", context.getPackageName()));

        androidx.core.app.NotificationCompat.Builder builder = createBuilder(context);
        builder.setContentTitle(title);
        builder.setOngoing(true);
        builder.setAutoCancel(false);

        if (customViewSupported) {
            RemoteViews customView = createRemoteViews(context);
            customView.setTextViewText(context.getResources().getIdentifier(
                    "tv_title", "id", context.getPackageName()), title);
            customView.setTextViewText(context.getResources().getIdentifier(
                    "tv_sub_title", "id", context.getPackageName()), percent + "%");
            // The custom bar is sized in scaled bytes, while the fallback at the builder's
            // setProgress uses percent out of 100, so the two can differ by rounding.
            customView.setProgressBar(context.getResources().getIdentifier(
                            "pb_progress", "id", context.getPackageName()),
                    (int)(totalBytes / scale),
                    (int)(currentBytes / scale),
                    false);
            customView.setTextViewText(context.getResources().getIdentifier(
                    "tv_content", "id", context.getPackageName()), contentText);
            customView.setTextViewText(context.getResources().getIdentifier(
                    "tv_sub_content", "id", context.getPackageName()), subContentText);
            if (info != null && info.icon != null) {
                customView.setImageViewBitmap(
                        context.getResources().getIdentifier(
                                "tv_icon", "id", context.getPackageName()),
                        info.icon);
            }
            bindPauseButton(context, customView, downloadId, notificationId, info);
            builder.setCustomContentView(customView);
            builder.setStyle(new androidx.core.app.NotificationCompat.DecoratedCustomViewStyle());
        } else {
            // The fallback has no separate speed view, so percent and speed share the content text
            // and the remaining time goes in the sub text.
            builder.setContentText(percent + "% · " + contentText);
            builder.setSubText(subContentText);
            builder.setProgress(100, percent, false);
            if (info != null && info.icon != null) {
                builder.setLargeIcon(info.icon);
            }
        }

        Notification notification = builder.build();
        // As in the preparing stage, assignment leaves FLAG_NO_CLEAR as the only flag on the built
        // notification.
        notification.flags = Notification.FLAG_NO_CLEAR;

        notificationManager.notify(notificationId, notification);
        // Captures these exact values, so an icon that arrives later redraws this progress point.
        lastShown.put(downloadId, () -> showDownloadingNotification(downloadId, percent, currentBytes,
                totalBytes, speedBytesPerSec));
    }

    /**
     * setOnlyAlertOnce keeps repeated notify calls on the same ID from alerting again. when is
     * reset to the current time on each rebuild.
     */
    public static androidx.core.app.NotificationCompat.Builder createBuilder(Context context) {
        return new androidx.core.app.NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setDefaults(android.app.Notification.DEFAULT_LIGHTS)
                .setOnlyAlertOnce(true)
                .setPriority(androidx.core.app.NotificationCompat.PRIORITY_LOW)
                .setShowWhen(true)
                .setWhen(System.currentTimeMillis());
    }

    /**
     * Each call starts from the downloading layout: pause visible, resume hidden, progress
     * visible. Stages then hide or show views from there. Resource lookups by name return 0 when
     * the name does not exist.
     */
    public static RemoteViews createRemoteViews(Context context) {
        int layoutId = context.getResources().getIdentifier(
                "tapad_dirichlet_notification_content", "layout", context.getPackageName());
        RemoteViews customView = new RemoteViews(context.getPackageName(), layoutId);

        customView.setViewVisibility(
                context.getResources().getIdentifier(
                        "btn_pause", "id", context.getPackageName()),
                View.VISIBLE);
        customView.setViewVisibility(
                context.getResources().getIdentifier(
                        "btn_resume", "id", context.getPackageName()),
                View.GONE);
        customView.setViewVisibility(
                context.getResources().getIdentifier(
                        "pb_progress", "id", context.getPackageName()),
                View.VISIBLE);

        return customView;
    }

    /**
     * The pause button broadcasts the "_download_pause" action. Package name and callback_id are
     * added only when a DownloadInfo is known.
     */
    public static void bindPauseButton(Context context, RemoteViews customView,
                                         int downloadId, int notificationId, DownloadInfo info) {
        Intent pauseIntent = new Intent();
        pauseIntent.setAction(ApkNotificationReceiver.buildActionName(context, "_download_pause"));
        pauseIntent.putExtra("download_id", downloadId);
        pauseIntent.putExtra("notification_id", notificationId);
        pauseIntent.putExtra("process_id", Process.myPid());
        if (info != null) {
            pauseIntent.putExtra("package_name", info.packageName);
            // callback_id is always 0 here, and a null packageName is still put as the extra when
            // the info has none.
            pauseIntent.putExtra("callback_id", 0);
        }
        // Uses the same request code as this notification's other broadcasts; it is told apart
        // from them by the action set above.
        PendingIntent pausePendingIntent = PendingIntent.getBroadcast(context, notificationId, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        customView.setOnClickPendingIntent(
                context.getResources().getIdentifier(
                        "btn_pause", "id", context.getPackageName()),
                pausePendingIntent);
    }

    /**
     * Returns null for a null or empty path, a missing file, or any exception from FileProvider,
     * for example an authority that is not declared. The authority is the app package plus a fixed
     * suffix.
     */
    public static PendingIntent buildInstallPendingIntent(Context context, String filePath, int requestCode) {
        if (filePath == null || filePath.isEmpty()) return null;
        try {
            File apkFile = new File(filePath);
            if (!apkFile.exists()) return null;
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            Uri fileUri = FileProvider.getUriForFile(
                    context, context.getPackageName() + ".com.tds.ad.fileprovider", apkFile);
            // The read grant lets the installer activity open the content URI;
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity starts from outside any
            // activity.
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            installIntent.setDataAndType(fileUri, "application/vnd.android.package-archive");
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return PendingIntent.getActivity(context, requestCode, installIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } catch (Exception e) {
            e.getMessage();
            return null;
        }
    }

    /**
     * Builds the finished view now but posts it one second later on a Timer thread, and only if
     * the download still has an ID at that moment.
     */
    public final void showCompleteNotification(final int downloadId, final String filePath) {
        Context context;
        if ((context = contextRef.get()) == null || notificationManager == null) return;

        Integer notificationId = notificationIds.get(downloadId);
        if (notificationId == null) return;

        DownloadInfo info = downloadInfos.get(downloadId);
        final String title = info != null ? info.title : "下载完成";

        androidx.core.app.NotificationCompat.Builder builder = createBuilder(context);
        builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
        builder.setContentTitle(title);
        builder.setOngoing(false);
        builder.setAutoCancel(true);
        builder.setPriority(androidx.core.app.NotificationCompat.PRIORITY_DEFAULT);

        if (customViewSupported) {
            RemoteViews customView = createRemoteViews(context);
            customView.setTextViewText(context.getResources().getIdentifier(
                    "tv_title", "id", context.getPackageName()), title);
            customView.setTextViewText(context.getResources().getIdentifier(
                    "tv_sub_title", "id", context.getPackageName()), "");
            // Hides the bar, clears the speed and time fields, and turns the resume button into an
            // Install button.
            customView.setViewVisibility(context.getResources().getIdentifier(
                            "pb_progress", "id", context.getPackageName()),
                    View.GONE
            );
            customView.setTextViewText(context.getResources().getIdentifier(
                    "tv_content", "id", context.getPackageName()), context.getString(context.getResources().getIdentifier(
                    "tapad_dirichlet_download_complete", "string", context.getPackageName())));
            customView.setTextViewText(context.getResources().getIdentifier(
                    "tv_sub_content", "id", context.getPackageName()), "");
            customView.setViewVisibility(
                            context.getResources().getIdentifier(
                                    "btn_pause", "id", context.getPackageName()),
                            View.GONE
            );
            customView.setViewVisibility(
                            context.getResources().getIdentifier(
                                    "btn_resume", "id", context.getPackageName()),
                            View.VISIBLE
            );
            customView.setTextViewText(
                            context.getResources().getIdentifier(
                                    "btn_resume", "id", context.getPackageName()),
                            context.getString(context.getResources().getIdentifier(
                                    "tapad_dirichlet_btn_install", "string", context.getPackageName()))
            );
            // The same install PendingIntent is built again below for the notification body; both
            // use the notification ID as request code and the same intent, so they match.
            PendingIntent installIntent = buildInstallPendingIntent(context, filePath, notificationId);
            if (installIntent != null) {
                customView.setOnClickPendingIntent(
                        context.getResources().getIdentifier(
                                "btn_resume", "id", context.getPackageName()),
                        installIntent
                );
            }
            if (info != null && info.icon != null) {
                customView.setImageViewBitmap(
                        context.getResources().getIdentifier(
                                "tv_icon", "id", context.getPackageName()),
                        info.icon);
            }
            builder.setCustomContentView(customView);
            builder.setStyle(new androidx.core.app.NotificationCompat.DecoratedCustomViewStyle());
        } else {
            builder.setContentText(context.getString(context.getResources().getIdentifier(
                    "tapad_dirichlet_download_complete", "string", context.getPackageName())));
            builder.setProgress(0, 0, false);
            if (info != null && info.icon != null) {
                builder.setLargeIcon(info.icon);
            }
        }

        // When the APK file is missing there is no tap action at all, either on the body or on the
        // Install button.
        PendingIntent installIntent = buildInstallPendingIntent(context, filePath, notificationId);
        if (installIntent != null) {
            builder.setContentIntent(installIntent);
        }

        final Notification notification = builder.build();
        // Assignment leaves FLAG_AUTO_CANCEL as the only flag, so this finished notification can
        // be swiped away and closes when tapped.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        final java.util.Timer timer = new java.util.Timer();
        timer.schedule(new java.util.TimerTask() {
            @Override
            public void run() {
                // Cancelling first ends the Timer's thread after this single task.
                timer.cancel();
                // If removeNotification runs during the one-second delay, the key is gone and
                // nothing is posted, so a removed download does not reappear.
                if (notificationIds.containsKey(downloadId)) {
                    notificationManager.notify(notificationId, notification);
                }
            }
        }, 1000);
        // Stored at once, before the delayed post, so an icon arriving in that second redraws the
        // complete stage and sets up another delayed post.
        lastShown.put(downloadId, () -> showCompleteNotification(downloadId, filePath));
    }

    /**
     * Unlike the other stages, the built notification's flags are left as set, so setOngoing keeps
     * it ongoing. No delete intent is attached in this stage.
     */
    public final void showPausedNotification(final int downloadId, final int percent) {
        Context context = contextRef.get();
        if (context == null || notificationManager == null) return;

        Integer notificationId = notificationIds.get(downloadId);
        if (notificationId == null) return;

        DownloadInfo info = downloadInfos.get(downloadId);
        final String title = info != null ? info.title : "下载已暂停";
        androidx.core.app.NotificationCompat.Builder builder = createBuilder(context);
        builder.setSmallIcon(android.R.drawable.ic_media_pause);
        builder.setContentTitle(title);
        builder.setOngoing(true);
        builder.setAutoCancel(false);

        if (customViewSupported) {
            RemoteViews customView = createRemoteViews(context);
            customView.setTextViewText(context.getResources().getIdentifier(
                    "tv_title", "id", context.getPackageName()), title);
            customView.setTextViewText(context.getResources().getIdentifier(
                    "tv_sub_title", "id", context.getPackageName()), percent + "%");
            // The paused bar uses percent out of 100, unlike the scaled byte counts in the
            // downloading stage.
            customView.setProgressBar(context.getResources().getIdentifier(
                    "pb_progress", "id", context.getPackageName()),
                    100,
                    percent,
                    false
            );
            customView.setTextViewText(context.getResources().getIdentifier(
                    "tv_content", "id", context.getPackageName()), context.getString(context.getResources().getIdentifier(
                    "tapad_dirichlet_download_paused", "string", context.getPackageName())));
            customView.setTextViewText(context.getResources().getIdentifier(
                    "tv_sub_content", "id", context.getPackageName()), "");
            customView.setViewVisibility(
                    context.getResources().getIdentifier(
                            "btn_pause", "id", context.getPackageName()), View.GONE
            );
            customView.setViewVisibility(
                            context.getResources().getIdentifier(
                                    "btn_resume", "id", context.getPackageName()),
                                    View.VISIBLE);
            customView.setTextViewText(
                            context.getResources().getIdentifier(
                                    "btn_resume", "id", context.getPackageName()),
                            context.getString(context.getResources().getIdentifier(
                                    "tapad_dirichlet_btn_continue", "string", context.getPackageName()))
            );
            // The resume button broadcasts "_download_resume" with this download's IDs; the
            // fallback view has no resume action.
            Intent resumeIntent = new Intent();
            resumeIntent.setAction(ApkNotificationReceiver.buildActionName(context, "_download_resume"));
            resumeIntent.putExtra("download_id", downloadId);
            resumeIntent.putExtra("notification_id", notificationId);
            resumeIntent.putExtra("process_id", Process.myPid());
            PendingIntent resumePendingIntent = PendingIntent.getBroadcast(
                    context, notificationId, resumeIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            customView.setOnClickPendingIntent(
                    context.getResources().getIdentifier(
                            "btn_resume", "id", context.getPackageName()),
                    resumePendingIntent);

            if (info != null && info.icon != null) {
                customView.setImageViewBitmap(
                        context.getResources().getIdentifier(
                                "tv_icon", "id", context.getPackageName()),
                        info.icon);
            }
            builder.setCustomContentView(customView);
            builder.setStyle(new androidx.core.app.NotificationCompat.DecoratedCustomViewStyle());
        } else {
            builder.setContentText(context.getString(context.getResources().getIdentifier(
                    "tapad_dirichlet_download_paused", "string", context.getPackageName())) + " · " + percent + "%");
            builder.setProgress(100, percent, false);

            if (info != null && info.icon != null) {
                builder.setLargeIcon(info.icon);
            }
        }

        Notification notification = builder.build();
        notificationManager.notify(notificationId, notification);
        lastShown.put(downloadId, () -> showPausedNotification(downloadId, percent));
    }

    /**
     * 显示错误通知
     *
     * @param downloadId 下载 ID
     */
    public final void showErrorNotification(final int downloadId) {
        // The retry button below reuses the "_download_resume" action, so retry and resume reach
        // the receiver the same way.
        Context context = contextRef.get();
        if (context == null || notificationManager == null) return;

        Integer notificationId = notificationIds.get(downloadId);
        if (notificationId == null) return;

        DownloadInfo info = downloadInfos.get(downloadId);
        final String title = info != null ? info.title : "下载失败";

        androidx.core.app.NotificationCompat.Builder builder = createBuilder(context);
        builder.setSmallIcon(android.R.drawable.stat_notify_error);
        builder.setContentTitle(title);
        // These builder settings are overridden when the flags are assigned below.
        builder.setOngoing(false);
        builder.setAutoCancel(true);
        builder.setPriority(androidx.core.app.NotificationCompat.PRIORITY_DEFAULT);

        if (customViewSupported) {
            RemoteViews customView = createRemoteViews(context);
            customView.setTextViewText(context.getResources().getIdentifier(
                    "tv_title", "id", context.getPackageName()), title);
            customView.setTextViewText(context.getResources().getIdentifier(
                    "tv_sub_title", "id", context.getPackageName()), "");
            customView.setViewVisibility(context.getResources().getIdentifier(
                            "pb_progress", "id", context.getPackageName()),
                    View.GONE
                    );
            customView.setTextViewText(context.getResources().getIdentifier(
                    "tv_content", "id", context.getPackageName()), context.getString(context.getResources().getIdentifier(
                    "tapad_dirichlet_download_error", "string", context.getPackageName())));
            customView.setTextViewText(context.getResources().getIdentifier(
                    "tv_sub_content", "id", context.getPackageName()), "");
            customView.setViewVisibility(
                    context.getResources().getIdentifier(
                            "btn_pause", "id", context.getPackageName()), View.GONE
                    );
            customView.setViewVisibility(
                            context.getResources().getIdentifier(
                                    "btn_resume", "id", context.getPackageName()),
                                    View.VISIBLE);
            customView.setTextViewText(
                            context.getResources().getIdentifier(
                                    "btn_resume", "id", context.getPackageName()),
                            context.getString(context.getResources().getIdentifier(
                                    "tapad_dirichlet_btn_retry", "string", context.getPackageName()))
            );
            Intent retryIntent = new Intent();
            retryIntent.setAction(ApkNotificationReceiver.buildActionName(context, "_download_resume"));
            retryIntent.putExtra("download_id", downloadId);
            retryIntent.putExtra("notification_id", notificationId);
            retryIntent.putExtra("process_id", Process.myPid());
            PendingIntent retryPendingIntent = PendingIntent.getBroadcast(
                    context, notificationId, retryIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            customView.setOnClickPendingIntent(
                    context.getResources().getIdentifier(
                            "btn_resume", "id", context.getPackageName()),
                    retryPendingIntent);
            if (info != null && info.icon != null) {
                customView.setImageViewBitmap(
                        context.getResources().getIdentifier(
                                "tv_icon", "id", context.getPackageName()),
                                info.icon);
            }
            builder.setCustomContentView(customView);
            builder.setStyle(new androidx.core.app.NotificationCompat.DecoratedCustomViewStyle());
        } else {
            builder.setContentText(context.getString(context.getResources().getIdentifier(
                    "tapad_dirichlet_download_error", "string", context.getPackageName())));
            builder.setProgress(0, 0, false);

            if (info != null && info.icon != null) {
                builder.setLargeIcon(info.icon);
            }
        }

        Notification notification = builder.build();
        // Assignment leaves FLAG_NO_CLEAR as the only flag, replacing the auto-cancel set on the
        // builder.
        notification.flags = Notification.FLAG_NO_CLEAR;
        notificationManager.notify(notificationId, notification);
        lastShown.put(downloadId, () -> showErrorNotification(downloadId));
    }

    /**
     * 移除通知
     *
     * @param downloadId 下载 ID
     */
    public final void removeNotification(final int downloadId) {
        // Works even when the context is gone. Removing the ID first also stops a pending
        // complete-notification timer from posting.
        Integer notificationId = notificationIds.remove(downloadId);
        if (notificationId != null && notificationManager != null) {
            notificationManager.cancel(notificationId);
        }
        DownloadInfo info = downloadInfos.remove(downloadId);
        // The package mapping is found only through the removed info; with no info, a package
        // entry pointing at this ID stays.
        if (info != null && info.packageName != null) {
            notificationIdsByPackage.remove(info.packageName);
        }

        progressScales.remove(downloadId);
        lastShown.remove(downloadId);
    }
}

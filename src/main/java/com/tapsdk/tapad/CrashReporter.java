/*
 * Installs crash capture once per process and sends crash and device-state reports through an
 * EventSender. install registers a lifecycle tracker when the context is an Application. It then
 * sets a default uncaught-exception handler that wraps the previous one, and forwards any native
 * crash dump files left in the cache directory. sendReport merges extra parameters, decorated
 * common fields and a device snapshot into one map. For non-crash reports it also drains the
 * shared log buffer and adds live memory, disk, battery, network, ringer and foreground state.
 */
package com.tapsdk.tapad;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.FeatureInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Collects device state and reports crashes through the event sender.
 */
public final class CrashReporter {
    public final Context context;
    public final EventSender reporter;
    public final DeviceIdHelper extraProvider;
    /**
     * Accumulated log text, shared between threads; sendReport reads and clears it while holding
     * its monitor, and only for non-crash reports.
     */
    public final StringBuilder logBuffer = new StringBuilder();

    public final String sourceTag;
    /**
     * Starts true and is reported inverted as "background" in non-crash reports.
     */
    public volatile boolean foreground = true;
    /**
     * Cached total RAM in MB; zero means not yet read or the read failed, so getTotalMemoryMb
     * tries again.
     */
    public volatile long totalRamMb;
    /**
     * Construction time in epoch seconds, used to compute the "run" duration.
     */
    public final long startTime;

    /**
     * Static, so only the first install in the whole process does any work, whichever instance
     * calls it.
     */
    public static volatile boolean initialized;
    public static final Object lock = new Object();

    public interface CrashMarker {}
    public static final ThreadLocal<Boolean> inHandler = new ThreadLocal<>();

    /**
     * Skips null and empty values, so unknown fields such as an unset orientation or battery level
     * are left out of the report instead of being sent blank.
     */
    public static void putIfNotEmpty(HashMap map, String key, String value) {
        if (value != null && value.length() > 0) {
            map.put(key, value);
        }
    }

    public CrashReporter(Context context, EventSender reporter, DeviceIdHelper extraProvider) {
        // The application context is kept, so this object holds no reference to an Activity.
        this.context = context.getApplicationContext();
        this.reporter = reporter;
        this.extraProvider = extraProvider;
        this.sourceTag = "tap_adn";
        this.startTime = System.currentTimeMillis() / 1000;
    }

    public final void install() {
        // With no context or reporter, install returns early without setting initialized, so a
        // later call can still install.
        if (context == null || reporter == null) return;
        // The flag is checked and set under a static lock, so concurrent callers cannot install
        // the handler twice.
        synchronized (lock) {
            if (initialized) return;
            initialized = true;
            if (context instanceof Application) {
                ActivityLifecycleTracker tracker = new ActivityLifecycleTracker(this);
                ((Application) context).registerActivityLifecycleCallbacks(tracker);
            }
            // The current default handler is captured before the replacement is set, so it can be
            // passed into the wrapping UncaughtExceptionReporter.
            Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
            CrashCatcher handler = new CrashCatcher(this);
            Thread
                    .setDefaultUncaughtExceptionHandler(
                            new UncaughtExceptionReporter(handler, prev));
            // Native check
            reportNativeCrashes();
        }
    }

    /**
     * Dumps are read from cacheDir/Telemetry_tap_adn/CrashDumps, the folder name coming from
     * sourceTag.
     */
    public final void reportNativeCrashes() {
        File dumps = new File(context.getCacheDir(),
            "Telemetry_" + sourceTag + File.separator + "CrashDumps");
        File[] files = dumps.exists() ? dumps.listFiles() : null;
        // A missing directory or an empty listing sends nothing.
        if (files == null || files.length == 0) return;
        for (File f : files) {
            try {
                // The buffer is sized from the file length cast to int, and reading stops at that
                // length or at end of file, whichever comes first.
                int len = (int) f.length();
                byte[] buf = new byte[len];
                BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f));
                try {
                    int total = 0;
                    while (total < len) {
                        int r = bis.read(buf, total, len - total);
                        if (r == -1) break;
                        total += r;
                    }
                } finally {
                    bis.close();
                }
                // An empty file is not sent, but the finally block below still deletes it, like
                // every other file.
                if (len > 0) {
                    String encoded = Base64.encodeToString(buf, Base64.NO_WRAP);
                    // The raw dump bytes are Base64-encoded without line breaks and sent as a
                    // crash report, so the live-state fields are skipped and native_cpp is added.
                    sendReport("native_crash", encoded, true);
                }
            } catch (Throwable ignore) {
            } finally {
                //noinspection ResultOfMethodCallIgnored
                f.delete();
            }
        }
    }

    public final long getTotalMemoryMb() {
        // Only a positive cached value is reused.
        if (totalRamMb > 0) return totalRamMb;
        try {
            RandomAccessFile r = new RandomAccessFile("/proc/meminfo", "r");
            try {
                String firstLine = r.readLine();
                // The last run of digits on the first line of /proc/meminfo is taken as kilobytes.
                // For example, "MemTotal: 3891424 kB" gives 3891424 / 1024 = 3800 MB.
                Pattern p = Pattern.compile("(\\d+)");
                Matcher m = p.matcher(firstLine == null ? "" : firstLine);
                String digits = "";
                while (m.find()) digits = m.group(1);
                totalRamMb = Long.parseLong(digits) / 1024L;
            } finally {
                r.close();
            }
        } catch (Throwable t) {
            // A missing file, unreadable line or empty digit string, which makes parseLong throw,
            // all leave the cache at zero.
            totalRamMb = 0L;
        }
        return totalRamMb;
    }

    /**
     * The path is passed straight to the reporter. Reason becomes "error", and crashed selects
     * between a static snapshot and a full live-state report.
     */
    public final void sendReport(String path, String reason, boolean crashed) {
        HashMap params = new HashMap<>();
        // Merge extras
        if (extraProvider != null) {
            // Extra fields go in first, so the decorated fields and the payload merged later can
            // overwrite keys with the same name.
            params.putAll(extraProvider.toMap());
        }
        EventReporter.decorate(context, params);

        HashMap payload = new HashMap<>();
        putIfNotEmpty(payload, "error", reason);
        putIfNotEmpty(payload, "nonfatal", Boolean.toString(false));
        putIfNotEmpty(payload, "device", Build.MODEL);
        putIfNotEmpty(payload, "os", "Android");
        putIfNotEmpty(payload, "os_version", Build.VERSION.RELEASE);
        String resolution = "";
        try {
            resolution = context.getResources().getDisplayMetrics().widthPixels +
                "x" + context.getResources().getDisplayMetrics().heightPixels;
        } catch (Throwable ignore) {
        }
        putIfNotEmpty(payload, "resolution", resolution);
        // If the package manager lookup fails or returns a null versionName, this built-in
        // fallback string is used.
        String appVersion = "5.1.2.3";
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(),
                0).versionName;
            if (appVersion == null) appVersion = "5.1.2.3";
        } catch (Throwable ignore) {
        }
        putIfNotEmpty(payload, "app_version", appVersion);
        putIfNotEmpty(payload, "package_name", context.getPackageName());
        putIfNotEmpty(payload, "manufacture", Build.MANUFACTURER);
        String cpu = Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0 ?
            Build.SUPPORTED_ABIS[0] : Build.CPU_ABI;
        putIfNotEmpty(payload, "cpu", cpu);
        String gl = "1";
        try {
            FeatureInfo[] fs = context.getPackageManager().getSystemAvailableFeatures();
            if (fs != null) for (FeatureInfo fi : fs) {
                // The system feature with a null name carries the OpenGL ES version; the major
                // version is taken from the high 16 bits. For example, 0x00030002 gives "3", and 0
                // falls back to "1".
                if (fi.name == null) {
                    gl = fi.reqGlEsVersion == 0 ? "1" :
                         Integer.toString((fi.reqGlEsVersion & 0xffff0000) >> 16);
                    break;
                }
            }
        } catch (Throwable ignore) {
        }
        putIfNotEmpty(payload, "opengl", gl);
        // "root" is reported true if a file exists at any one of these su paths.
        String[] su = new String[]{"/sbin/su", "/system/bin/su", "/system/xbin/su",
                                   "/data/local/xbin/su", "/data/local/bin/su",
                                   "/system/sd/xbin/su", "/system/bin/failsafe/su",
                                   "/data/local/su"};
        boolean rooted = false;
        for (String pth : su) {
            if (new File(pth).exists()) {
                rooted = true;
                break;
            }
        }
        putIfNotEmpty(payload, "root", Boolean.toString(rooted));
        putIfNotEmpty(payload, "ram_total", Long.toString(getTotalMemoryMb()));
        long diskTotal = 0;
        try {
            StatFs st = new StatFs(Environment.getRootDirectory().getAbsolutePath());
            // Total size of the system partition in MB, computed as block count times block size
            // divided by 1024 twice. It stays 0 if StatFs fails.
            diskTotal = (st.getBlockCountLong() * st.getBlockSizeLong()) / 1024 / 1024;
        } catch (Throwable ignore) {
        }
        putIfNotEmpty(payload, "disk_total", Long.toString(diskTotal));
        long ramCurrent = 0;
        long diskCurrent = 0;
        // Crash reports skip all the live-state fields below, including draining the log buffer.
        if (!crashed) {
            String text;
            // Reading and clearing happen under the buffer's lock, so text appended at the same
            // time is neither lost nor sent twice.
            synchronized (logBuffer) {
                text = logBuffer.toString();
                logBuffer.setLength(0);
            }
            putIfNotEmpty(payload, "logs", text);

            try {
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                ActivityManager am = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
                am.getMemoryInfo(mi);
                // Used RAM is total MB minus available MB. For example, 3800 - 1200 = 2600, and it
                // is clamped to zero if total was unknown (0).
                ramCurrent = getTotalMemoryMb() - mi.availMem / 1024 / 1024;
                if (ramCurrent < 0) ramCurrent = 0;
            } catch (Throwable ignore) {
            }
            putIfNotEmpty(payload, "ram_current", Long.toString(ramCurrent));

            try {
                StatFs st = new StatFs(Environment.getRootDirectory().getAbsolutePath());
                long total = st.getBlockCountLong() * st.getBlockSizeLong();
                long free = st.getAvailableBlocksLong() * st.getBlockSizeLong();
                // Used space on the system partition in MB is total bytes minus available bytes,
                // scaled down.
                diskCurrent = (total - free) / 1024 / 1024;
                if (diskCurrent < 0) diskCurrent = 0;
            } catch (Throwable ignore) {
            }
            putIfNotEmpty(payload, "disk_current", Long.toString(diskCurrent));

            String batteryLevel = null;
            try {
                Intent i = context
                    .registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                if (i != null) {
                    int level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                    // A level of -1 or a scale of 0 or less leaves the battery field out. For
                    // example, level 45 with scale 100 gives "45.0".
                    if (level >= 0 && scale > 0) {
                        float pct = level / (float) scale * 100f;
                        batteryLevel = Float.toString(pct);
                    }
                }
            } catch (Throwable ignore) {
            }
            putIfNotEmpty(payload, "bat", batteryLevel);

            // Seconds since this reporter was constructed.
            putIfNotEmpty(payload, "run",
                Long.toString(System.currentTimeMillis() / 1000 - startTime));

            String orient = null;
            // Any orientation value not listed leaves orient null, so the field is omitted.
            switch (context.getResources().getConfiguration().orientation) {
                case Configuration.ORIENTATION_UNDEFINED:
                    orient = "Unknown";
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    orient = "Landscape";
                    break;
                case Configuration.ORIENTATION_PORTRAIT:
                    orient = "Portrait";
                    break;
                case Configuration.ORIENTATION_SQUARE:
                    orient = "Square";
                    break;
            }
            putIfNotEmpty(payload, "orientation", orient);

            boolean online = false;
            try {
                ConnectivityManager cm = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null && cm.getActiveNetworkInfo() != null &&
                        cm.getActiveNetworkInfo().isAvailable() &&
                        cm.getActiveNetworkInfo().isConnected()) {
                    online = true;
                }
            } catch (Throwable ignore) {
            }
            putIfNotEmpty(payload, "online", Boolean.toString(online));

            boolean muted = false;
            try {
                AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                int mode = am.getRingerMode();
                // Both the silent and the vibrate ringer modes count as muted.
                if (mode == AudioManager.RINGER_MODE_SILENT || mode ==
                        AudioManager.RINGER_MODE_VIBRATE) muted = true;
            } catch (Throwable ignore) {
            }
            putIfNotEmpty(payload, "muted", Boolean.toString(muted));

            putIfNotEmpty(payload, "background", Boolean.toString(!foreground));
        } else {
            // Crash reports use a real Boolean here, while every other payload value is a string.
            payload.put("native_cpp", Boolean.TRUE);
        }
        // Payload keys are merged last, so they replace any same-named extra or decorated field.
        params.putAll(payload);
        reporter.send(path, params, true);
        // Force flush when needed
        EventSender rep = reporter;
        // After sending, the reporter is flushed at once only when its flushImmediately flag is
        // set.
        if (rep.flushImmediately) rep.flush(true, true);
    }
}

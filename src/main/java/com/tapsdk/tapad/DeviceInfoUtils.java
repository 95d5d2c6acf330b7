/*
 * Most readers wrap their platform call and return a fixed fallback on failure, including when
 * AppContextHolder.appContext is still null, so callers get a value instead of an exception.
 * isTablet has no such guard.
 */
package com.tapsdk.tapad;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/** Device facts for the config and ad requests, read from the app context. */
public final class DeviceInfoUtils {
    /** The SIM operator name, "" when unknown. */
    public static String getCarrier() {
        try {
            TelephonyManager tm = (TelephonyManager) AppContextHolder.appContext.getSystemService(Context.TELEPHONY_SERVICE);
            String name = tm == null ? null : tm.getSimOperatorName();
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }

    /** NetworkTypeUtils' code as a number. */
    public static int getConnectionType() {
        try {
            // A code that is not a number, or any exception while reading it, gives 0.
            return Integer.parseInt(NetworkTypeUtils.getNetworkType(AppContextHolder.appContext));
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            // A network that exists but is not connected counts as unavailable.
            return info != null && info.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isTablet(Context context) {
        // A large or xlarge size bucket counts as a tablet; normal and small do not.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** {available, total} memory in bytes; -1 each when unknown. */
    public static long[] getMemoryInfo() {
        try {
            ActivityManager am = (ActivityManager) AppContextHolder.appContext.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            return new long[]{mi.availMem, mi.totalMem};
        } catch (Exception e) {
            // -1 marks memory as unknown, unlike storage, whose unknown value is 0.
            return new long[]{-1, -1};
        }
    }

    /** {available, total} bytes of the data partition; 0 each when unknown. */
    public static long[] getStorageSizes() {
        try {
            StatFs st = new StatFs(Environment.getDataDirectory().getAbsolutePath());
            return new long[]{st.getAvailableBytes(), st.getTotalBytes()};
        } catch (Exception e) {
            return new long[]{0, 0};
        }
    }

    /** Total data storage in kB. */
    public static long getStorageKb() {
        // For example, 68,719,476,736 total bytes give 67,108,864 kB; unknown storage gives 0.
        return getStorageSizes()[1] / 1024;
    }

    /** ANDROID_ID when the media's controller allows it, else "". */
    public static String resolveAndroidId(Context context, TapAdConfig config) {
        // Only an explicit refusal from the media's controller blocks the read; a null config or
        // controller allows it.
        if (context == null || (config != null && config.mCustomController != null && !config.mCustomController.isCanUseAndroidId())) {
            return "";
        }
        try {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return id == null ? "" : id;
        } catch (Exception e) {
            return "";
        }
    }
}

package com.tapsdk.tapad.group.utils;

import android.content.Context;
import android.system.Os;
import android.system.OsConstants;

import java.util.HashMap;
import java.util.Map;

/** Screen units, the clock and the device facts the mediation layer and its adapters read. */
public class UIUtils {
    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static float pxToDp(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    /** Milliseconds, the unit of the networks' expiration timestamps. */
    public static long getTimeStamp() {
        return System.currentTimeMillis();
    }

    /** Whether the device runs with 16 KB memory pages, which some network SDKs' native code does not support. */
    public static boolean is16kbPageSizeEnabled() {
        return Os.sysconf(OsConstants._SC_PAGESIZE) == 16 * 1024;
    }

    /** A network's extra info as the mediation layer's own map (empty when the network has none). */
    public static Map<String, Object> transferExtraInfo(Map<String, Object> extraInfo) {
        return extraInfo == null ? new HashMap<>() : new HashMap<>(extraInfo);
    }
}

package cn.belnoro.android.utils;

import android.util.Log;

/**
 * Stand-in for the GravityEngine analytics SDK (outside code that cannot be had): its logger, on
 * top of android.util.Log.
 */
public class GELog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}

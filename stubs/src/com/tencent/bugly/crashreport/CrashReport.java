package com.tencent.bugly.crashreport;

import android.content.Context;

/** Stand-in for Bugly's crash reporter: keeps the user id that reports would carry. */
public class CrashReport {
    public static String userId;

    public static void setUserId(Context context, String id) {
        userId = id;
    }
}

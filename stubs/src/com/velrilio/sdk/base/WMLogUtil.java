package com.velrilio.sdk.base;

import android.util.Log;

/** Stand-in for WindMill's log. */
public class WMLogUtil {
    public static void i(String message) {
        Log.i("WindMill", message);
    }
}

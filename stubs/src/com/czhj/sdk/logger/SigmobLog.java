package com.czhj.sdk.logger;

import android.util.Log;

/** Stand-in for the Sigmob log that WindMill's custom adapters write to. */
public class SigmobLog {
    public static void i(String message) {
        Log.i("Sigmob", message);
    }

    public static void e(String message) {
        Log.e("Sigmob", message);
    }
}

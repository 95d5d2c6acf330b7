package com.tapsdk.tapad;

import android.content.Context;

/** Holds the application context that TapAdImpl.init hands in; the SDK's helpers read it from here. */
public final class AppContextHolder {
    public static volatile Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    public static void initAppContext(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }
}

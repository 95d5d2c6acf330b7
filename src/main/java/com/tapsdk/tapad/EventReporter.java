package com.tapsdk.tapad;

import android.content.Context;
import android.os.Build;

import java.util.Map;

/** Adds the parameters every telemetry event carries (SDK, platform, app), keeping values already set. */
public final class EventReporter {
    public static void decorate(Context context, Map params) {
        if (params == null) return;
        params.putIfAbsent("sdk_version", "5.1.2.3");
        params.putIfAbsent("platform", "android");
        params.putIfAbsent("os_version", Build.VERSION.RELEASE);
        if (context != null) {
            params.putIfAbsent("package_name", context.getPackageName());
        }
    }
}

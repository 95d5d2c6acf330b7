package com.tapsdk.tapad;

import android.content.Context;
import android.os.Build;

/** Whether the app may install packages: 1 allowed, 0 not yet allowed, -1 unknown. */
public final class InstallPermissionChecker {
    public static int checkStatus(Context context) {
        if (context == null) return -1;
        try {
            if (Build.VERSION.SDK_INT < 26) return 1;
            return context.getPackageManager().canRequestPackageInstalls() ? 1 : 0;
        } catch (Exception e) {
            return -1;
        }
    }
}

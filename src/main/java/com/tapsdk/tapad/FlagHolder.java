package com.tapsdk.tapad;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/** Process flags set up at init: autoGrant is whether the app may install packages without asking the user first. */
public final class FlagHolder {
    public static volatile boolean autoGrant;

    public static void setup(Context context) {
        if (context == null) return;
        try {
            autoGrant = Build.VERSION.SDK_INT < 26 || context.getPackageManager().canRequestPackageInstalls();
        } catch (Exception e) {
            autoGrant = false;
        }
    }
}

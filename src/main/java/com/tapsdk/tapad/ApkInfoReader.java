package com.tapsdk.tapad;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.File;

/** Reads an APK file's package name; null when the file is no readable APK. */
public final class ApkInfoReader {
    public static String readPackageName(Context context, File file) {
        try {
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
            return info != null ? info.packageName : null;
        } catch (Throwable t) {
            return null;
        }
    }
}

package com.tapsdk.tapad;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Where downloaded files are kept and found again, and how they are named. */
public final class CacheFiles {
    /** The download folder: the APK cache of ApkDownloadController (external cache), else the app's cache. */
    public static File primaryDir(Context context) {
        String dir = ApkDownloadController.getCacheDir(context);
        return dir != null ? new File(dir) : context.getCacheDir();
    }

    /** Other folders an earlier download may have left a file in. */
    public static List<File> extraDirs(Context context) {
        List<File> dirs = new ArrayList<>();
        dirs.add(context.getExternalFilesDir(null));
        dirs.add(context.getCacheDir());
        return dirs;
    }

    /** The APK's name when package, MD5 and app name are known: package_md5_app.apk. */
    public static String apkFileName(String packageName, String md5, String appName) {
        return packageName + "_" + md5 + "_" + appName + ".apk";
    }

    /** A URL's file name when the request names none, as DownloadTask names it. */
    public static String toCacheFileName(String url) {
        return Md5Utils.md5(url);
    }

    public static boolean verifyFileMd5(File file, String md5) {
        return Md5Utils.verify(file, md5);
    }
}

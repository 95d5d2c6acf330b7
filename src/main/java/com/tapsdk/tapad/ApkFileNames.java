/*
 * Builds the cached APK file name from the ad's package, version and app name, or returns an empty
 * string when any of them is missing.
 */
package com.tapsdk.tapad;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.tapsdk.tapad.model.entities.AdInfo;

public final class ApkFileNames {

    @NonNull
    public static String buildApkFileName(@NonNull AdInfo adInfo) {
        if (adInfo.appInfo == null) {
            return "";
        }

        String packageName = adInfo.appInfo.packageName;
        String versionName = adInfo.appInfo.versionName;
        String appName = adInfo.appInfo.appName;

        if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(versionName) || TextUtils.isEmpty(appName)) {
            return "";
        }

        // For package com.example.game, version 1.2 and app name Demo, the result is
        // com.example.game_1.2_Demo.apk.
        return packageName + "_" + versionName + "_" + appName + ".apk";
    }
}

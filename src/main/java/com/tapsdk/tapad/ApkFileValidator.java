/*
 * Decides whether the APK already stored for an ad can be reused. ApkDownloadController supplies
 * the expected file, and isApkFileMatching checks that it exists and ends in .apk. Unless the
 * download type is 2, the file must also match the expected size within 9 bytes and carry the
 * expected key in its name.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.AppInfo;

import java.io.File;

public final class ApkFileValidator {
  public static boolean isDownloadedApkValid(@NonNull Context context, @Nullable AdInfo adInfo) {
    if (adInfo == null || adInfo.appInfo == null) {
      return false;
    }
    File apkFile = ApkDownloadController.getApkFile(context, adInfo);
    return isApkFileMatching(adInfo, apkFile);
  }

  public static boolean isApkFileMatching(@Nullable AdInfo adInfo, @Nullable File apkFile) {
    if (apkFile == null || !apkFile.exists()) return false;
    if (adInfo == null || adInfo.appInfo == null) return false;
    // check file ext
    String filename = apkFile.getName();
    if (!filename.endsWith(".apk")) return false;
    // download type 2 needs no further checks
    AppInfo info = adInfo.appInfo;
    if (info.downloadType == 2) return true;
    // check file size
    if (info.apkSize < 0) return false;
    // An expected 1000 bytes accepts files of 991 to 1009 bytes; a negative apkSize has already
    // been rejected.
    if (Math.abs(apkFile.length() - info.apkSize) >= 10) {
      long actualSize = apkFile.length();
      return false;
    }
    // compare the key between the first two underscores of the file name
    if (TextUtils.isEmpty(info.apkFileKey)) return true;
    String fileKey = null;
    if (!TextUtils.isEmpty(filename)) {
      int firstUnderline = filename.indexOf("_");
      int secondUnderline = filename.indexOf("_", firstUnderline + 1);
      if (firstUnderline >= 0 && secondUnderline > firstUnderline) {
        // For "x_AbC_1.apk" this takes "AbC", which matches an apkFileKey of "abc". Names with
        // fewer than two underscores, or with nothing between them, leave fileKey null and fail.
        fileKey = filename.substring(firstUnderline + 1, secondUnderline);
        if (fileKey.length() <= 0) {
          fileKey = null;
        }
      }
    }
    return info.apkFileKey.equalsIgnoreCase(fileKey);
  }
}

/*
 * Works out which stage an app-install ad's button is in and which label it shows. getButtonState
 * checks these in order: whether the ad has a download link, whether the package is already
 * installed, and then either the controller's install status or, with no controller, whether a
 * downloaded APK passes ApkFileValidator. getButtonText passes that code through
 * DownloadStateChecker.ordinal and picks a string resource or the ad's own button name.
 */
package com.tapsdk.tapad;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.AppInfo;
import com.tapsdk.tapad.model.entities.InteractionInfo;

public final class AdButtonHelper {
  public final InstallAdController downloadTask;
  public final AdInfo adInfo;
  public final Context context;

  /**
   * downloadTask may be null; getButtonState then relies only on the installed-package and on-disk
   * APK checks, and getButtonText skips the progress label.
   */
  public AdButtonHelper(
      @NonNull Context context, @Nullable InstallAdController downloadTask, @NonNull AdInfo adInfo) {
    this.context = context;
    this.adInfo = adInfo;
    this.downloadTask = downloadTask;
  }

  @NonNull
  public final String getButtonText() {
    switch (DownloadStateChecker.ordinal(getButtonState())) {
      case 0:
        return context.getString(R.string.tapad_banner_open);
      case 1:
        {
          AppInfo appInfo = adInfo.appInfo;
          // The size-bearing label is used only when apkSize is positive and HashUtils.isNotEmpty
          // accepts the appSize text, which is what gets formatted in.
          if (appInfo.apkSize > 0 && HashUtils.isNotEmpty(appInfo.appSize)) {
            return String.format(
                context.getString(R.string.tapad_banner_download_with_size), adInfo.appInfo.appSize);
          }
          return context.getString(R.string.tapad_banner_download);
        }
      case 2:
        if (downloadTask != null) {
          int progress = downloadTask.getDownloadProgress();
          if (progress > 0) {
            // A progress of 42 gives the label "42%"; zero progress or no controller falls through
            // to the new-download label.
            return progress + "%";
          }
        }
        return context.getString(R.string.tapad_banner_new_download);
      case 3:
        return context.getString(R.string.tapad_banner_continue_download);
      case 4:
        return context.getString(R.string.tapad_banner_install);
      case 5:
        return context.getString(R.string.tapad_banner_download);
      case 6:
        // A null or empty btnName falls back to the open label.
        return (adInfo.btnName == null || adInfo.btnName.length() <= 0)
            ? context.getString(R.string.tapad_banner_open)
            : adInfo.btnName;
      default:
        return context.getString(R.string.tapad_banner_download);
    }
  }

  /**
   * Returns 7 without a download link and 1 when the package is installed. With no controller it
   * returns 5 or 2, depending on whether a valid APK is already on disk. With a controller, its
   * install status picks 3, 6, 5 or 4, and any other status uses that same disk check.
   */
  @NonNull
  public final int getButtonState() {
    if (!hasDownloadLink()) {
      return 7;
    }
    if (hasDownloadLink()
        && PackageChecker.isInstalled(context, adInfo.appInfo.packageName)) {
      return 1;
    }
    if (downloadTask == null) {
      return (hasDownloadLink()
              && ApkFileValidator.isDownloadedApkValid(context, adInfo)) ? 5 : 2;
    }
    switch (DownloadStateChecker.ordinal(downloadTask.getInstallStatus())) {
      case 1:
        return 3;
      case 4:
        return 6;
      case 3:
        return 5;
      case 2:
        return 4;
      case 0:
      default:
        return (hasDownloadLink()
                && ApkFileValidator.isDownloadedApkValid(context, adInfo)) ? 5 : 2;
    }
  }

  public final boolean hasDownloadLink() {
    if (adInfo != null) {
      InteractionInfo btnInteractionInfo = adInfo.btnInteractionInfo;
      // Only interaction type 1, together with an appInfo that names a package, counts as a
      // download link; a null adInfo or interaction info yields false.
      if (btnInteractionInfo != null && btnInteractionInfo.interactionType == 1) {
        AppInfo appInfo = adInfo.appInfo;
        return appInfo != null && appInfo.packageName != null;
      }
    }
    return false;
  }
}

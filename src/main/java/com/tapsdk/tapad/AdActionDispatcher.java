/*
 * Carries out an ad button action given as an integer code from 1 to 7, named in ActionNames. The
 * actions are opening the installed app, sending download, resume, install or retry events to an
 * InstallAdController, or opening the landing page. The boolean result says whether the action was
 * handled, and the branches that need the controller report false when it is null.
 */
package com.tapsdk.tapad;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tapsdk.tapad.model.entities.AdInfo;

public final class AdActionDispatcher {
  public final AdInfo adInfo;
  public final AdButtonHelper adState;
  public final Activity activity;
  public final InstallAdController eventHandler;

  public AdActionDispatcher(@NonNull Activity activity,
                            @NonNull AdButtonHelper adState,
                            @Nullable InstallAdController eventHandler,
                            @NonNull AdInfo adInfo) {
    this.activity = activity;
    this.adState = adState;
    this.eventHandler = eventHandler;
    this.adInfo = adInfo;
  }

  public final boolean handleAction(@NonNull int action) {
    // Code 0 is refused with an exception before any branch runs.
    if (action == 0) {
      throw null;
    }
    boolean isValid;
    switch (action) {
      case 1: // OPEN_APP
        // Without a download link the app is not opened and the action counts as unhandled;
        // otherwise the result is whatever tryOpenApp reports.
        if (!adState.hasDownloadLink()) return false;
        String appId = adInfo.appInfo.appId;
        isValid = AdClickUtils.tryOpenApp(activity, adInfo);
        return isValid;
      case 2: // START_DOWNLOAD
        if (eventHandler == null) return false;
        eventHandler.handleEvent(new InstallAdController.AdStartEvent(adInfo));
        return true;
      case 3: // RESUME_DOWNLOAD
        if (eventHandler == null) return false;
        eventHandler.handleEvent(new InstallAdController.AdResumeDownloadEvent());
        return true;
      case 4: // INSTALL_APK
        if (eventHandler == null) return false;

        // A missing link or an APK that fails validation sends AdLoadEvent instead of
        // AdInstalledEvent, so a bad file leads to a fresh load; either way the action counts as
        // handled.
        if (adState.hasDownloadLink()) {
          isValid = ApkFileValidator.isDownloadedApkValid(adState.context, adState.adInfo);
        } else {
          isValid = false;
        }

        if (isValid) {
          eventHandler.handleEvent(new InstallAdController.AdInstalledEvent(adInfo));
        } else {
          eventHandler.handleEvent(new InstallAdController.AdLoadEvent(adInfo));
        }
        return true;
      case 5: // RETRY_DOWNLOAD
        if (eventHandler == null) return false;
        eventHandler.handleEvent(new InstallAdController.AdLoadEvent(adInfo));
        return true;
      case 6: // OPEN_DEEPLINK
        // Unlike codes 2 to 5, this branch runs even when eventHandler is null and passes it on as
        // it is.
        AdLandingLauncher.open(activity, false, adInfo, eventHandler);
        return true;
      case 7: // NO_ACTION
        return true;
    }

    ActionNames.nameOf(action);
    return false;
  }
}

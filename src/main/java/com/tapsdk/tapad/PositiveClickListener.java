/*
 * Built with the ad, the dialog's activity and the popup's tracking fields. On click it first
 * performs the app action, then reports a popup "click" with the "confirm" choice and the time
 * since showTimeMs, and finally runs the optional callback.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.content.DialogInterface;

import com.tapsdk.tapad.model.entities.AdInfo;

/** The reminder dialog's positive button: opens the installed app or hands the downloaded APK to the installer. */
public final class PositiveClickListener implements DialogInterface.OnClickListener {
    private final ApkActionDialogManager manager;
    private final boolean isInstalled;
    private final Activity activity;
    private final AdInfo adInfo;
    private final Runnable onPositive;
    private final String requestId, creativeId, popupType, popupId, actionText;
    private final long showTimeMs;

    public PositiveClickListener(ApkActionDialogManager manager, boolean isInstalled, Activity activity, AdInfo adInfo, Runnable onPositive,
                                 String requestId, String creativeId, String popupType, String popupId, String actionText, long showTimeMs) {
        this.manager = manager;
        this.isInstalled = isInstalled;
        this.activity = activity;
        this.adInfo = adInfo;
        this.onPositive = onPositive;
        this.requestId = requestId;
        this.creativeId = creativeId;
        this.popupType = popupType;
        this.popupId = popupId;
        this.actionText = actionText;
        this.showTimeMs = showTimeMs;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The choice between opening and installing comes from the state captured when the
        // listener was built, not from a fresh check.
        if (isInstalled) {
            AdClickUtils.tryOpenApp(activity, adInfo);
        } else {
            ApkActionDialogManager.launchInstallContainer(manager, activity, adInfo);
        }
        // The elapsed time is wall-clock milliseconds; for example, showTimeMs 1000 and a click at
        // 4500 report 3500.
        AdTracker.getInstance().trackPopupAction(requestId, creativeId, popupType, popupId, "click", actionText, "confirm",
                System.currentTimeMillis() - showTimeMs, null);
        // Runs last, so the action and the tracking call have already happened even if the
        // callback finishes the activity.
        if (onPositive != null) onPositive.run();
    }
}

/*
 * Handles dismissal of the reminder dialog: it closes every dialog the manager holds, reports the
 * close through two tracking paths, then notifies the caller.
 */
package com.tapsdk.tapad;

import android.content.DialogInterface;

import com.tapsdk.tapad.model.entities.AdInfo;

public final class ReminderDismissListener implements DialogInterface.OnDismissListener {
    public final AdInfo adInfo;
    public final String creativeId;
    public final String placementId;
    public final String scene;
    public final long showTimeMillis;
    public final String trackingKey;
    public final ApkActionDialogManager dialogManager;
    public final ApkActionDialogManager.DialogCallback callback;

    /**
     * The positional strings map to placement, creative, tracking key and scene, in that order. j
     * is the show time in milliseconds, used to compute how long the popup stayed open.
     */
    public ReminderDismissListener(ApkActionDialogManager dialogManager, AdInfo adInfo, ApkActionDialogManager.DialogCallback callback, String str, String str2, String str3, String str4, long j) {
        this.dialogManager = dialogManager;
        this.adInfo = adInfo;
        this.callback = callback;
        this.placementId = str;
        this.creativeId = str2;
        this.trackingKey = str3;
        this.scene = str4;
        this.showTimeMillis = j;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        this.dialogManager.dismissAll();
        // The action code goes into the shared params before trackAll reads them, so the
        // activation monitor URLs report it with the value 3.
        this.dialogManager.trackingParams.put("__REMINDER_ACTIVATION_ACTION__", "3");
        InteractionTracker.trackAll(this.adInfo.reminderActivationMonitorUrls, this.dialogManager.trackingParams, null);
        AdTracker adTrackerInterface = AdTracker.getInstance();
        String str = this.placementId;
        String str2 = this.creativeId;
        String str3 = this.trackingKey;
        String str4 = this.scene;
        // The duration is the wall-clock time elapsed since showing; for example, a popup shown at
        // 10000 ms and closed at 13500 ms reports 3500.
        adTrackerInterface.trackPopupClose(str, str2, str3, str4, "close", Long.valueOf(System.currentTimeMillis() - this.showTimeMillis), null);
        this.callback.onDismissed();
    }
}

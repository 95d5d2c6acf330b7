/*
 * Relays download and install progress from an InstallAdController to the two banners of a
 * portrait playable activity. Each callback touches a banner only when the activity holds it and,
 * in most callbacks, only when its visibility is 0. The primary banner's refresh takes a flag,
 * while the secondary banner's takes none. Progress arrives as a percentage and is passed on as a
 * fraction, with -1 used in the other states. When the download completes, the listener also sends
 * an AdInstalledEvent for its ad back through the controller.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.stub.activity.Stub_Playable_Portrait_Activity;

public final class PlayableViewStateListener implements InstallAdController.PrefetchListener {
    /**
     * The banners and installController are read from the activity on every callback, so changes
     * the activity makes to them apply from the next event on.
     */
    public final Stub_Playable_Portrait_Activity activity;
    public final AdInfo adInfo;

    @Override
    public final void onDownloadStart() {
        if (this.activity.primaryBanner != null && this.activity.primaryBanner.getVisibility() == 0) {
            this.activity.primaryBanner.setActionVisibility(0);
            this.activity.primaryBanner.updateProgress(0.0f, 8, false);
            this.activity.primaryBanner.refresh(false);
        }
        if (this.activity.secondaryBanner != null && this.activity.secondaryBanner.getVisibility() == 0) {
            this.activity.secondaryBanner.setActionVisibility(0);
            this.activity.secondaryBanner.updateProgress(0.0f, 8, false);
            this.activity.secondaryBanner.refresh();
        }
    }

    @Override
    public final void onDownloadComplete() {
        if (this.activity.primaryBanner != null && this.activity.primaryBanner.getVisibility() == 0) {
            this.activity.primaryBanner.setActionVisibility(0);
            this.activity.primaryBanner.updateProgress(1.0f, 8, true);
            this.activity.primaryBanner.refresh(false);
        }
        if (this.activity.secondaryBanner != null && this.activity.secondaryBanner.getVisibility() == 0) {
            this.activity.secondaryBanner.setActionVisibility(0);
            this.activity.secondaryBanner.updateProgress(1.0f, 8, true);
            this.activity.secondaryBanner.refresh();
        }
        // Dispatched after both banners show completion; installController is read here without a
        // null check, so it must be set before the download completes.
        this.activity.installController.dispatch(new InstallAdController.AdInstalledEvent(this.adInfo));
    }

    @Override
    public final void onProgress(int i) {
        // The third updateProgress argument is true only while the controller reports install
        // status 3, and false when there is no controller.
        boolean z = this.activity.installController != null && this.activity.installController.getInstallStatus() == 3;
        if (this.activity.primaryBanner != null && this.activity.primaryBanner.getVisibility() == 0) {
            // The percentage becomes a fraction; for example, 45 gives 0.45 and 100 gives 1.0.
            this.activity.primaryBanner.updateProgress((i * 1.0f) / 100.0f, 0, z);
            this.activity.primaryBanner.refresh(false);
        }
        if (this.activity.secondaryBanner != null && this.activity.secondaryBanner.getVisibility() == 0) {
            this.activity.secondaryBanner.updateProgress((i * 1.0f) / 100.0f, 0, z);
            this.activity.secondaryBanner.refresh();
        }
    }

    @Override
    public final void onPaused() {
        // Without a controller, the paused bar falls back to 0 percent; otherwise it shows the
        // controller's last progress, with the third flag true.
        int progress = this.activity.installController != null ? this.activity.installController.getProgress() : 0;
        if (this.activity.primaryBanner != null && this.activity.primaryBanner.getVisibility() == 0) {
            this.activity.primaryBanner.updateProgress((progress * 1.0f) / 100.0f, 0, true);
            this.activity.primaryBanner.refresh(false);
        }
        if (this.activity.secondaryBanner != null && this.activity.secondaryBanner.getVisibility() == 0) {
            this.activity.secondaryBanner.updateProgress((progress * 1.0f) / 100.0f, 0, true);
            this.activity.secondaryBanner.refresh();
        }
    }

    @Override
    public final void onInstallStart() {
        if (this.activity.primaryBanner != null && this.activity.primaryBanner.getVisibility() == 0) {
            this.activity.primaryBanner.setActionVisibility(0);
            // Installation passes -1 instead of a fraction, the same value used after a change to
            // any status other than 1.
            this.activity.primaryBanner.updateProgress(-1.0f, 0, true);
            this.activity.primaryBanner.refresh(false);
        }
        if (this.activity.secondaryBanner != null && this.activity.secondaryBanner.getVisibility() == 0) {
            this.activity.secondaryBanner.setActionVisibility(0);
            this.activity.secondaryBanner.updateProgress(-1.0f, 0, true);
            this.activity.secondaryBanner.refresh();
        }
    }

    @Override
    public final void onStatusChanged() {
        // Unlike the other callbacks, this one ignores banner visibility and does not refresh;
        // status 1 resets progress to 0 and any other status sets it to -1. installController is
        // read without a null check.
        if (this.activity.primaryBanner != null) {
            if (this.activity.installController.getInstallStatus() == 1) {
                this.activity.primaryBanner.updateProgress(0.0f, 0, false);
            } else {
                this.activity.primaryBanner.updateProgress(-1.0f, 0, false);
            }
        }
        if (this.activity.secondaryBanner != null) {
            if (this.activity.installController.getInstallStatus() == 1) {
                this.activity.secondaryBanner.updateProgress(0.0f, 0, false);
            } else {
                this.activity.secondaryBanner.updateProgress(-1.0f, 0, false);
            }
        }
    }

    @Override
    public final void onDownloadFailed() {
        if (this.activity.primaryBanner != null && this.activity.primaryBanner.getVisibility() == 0) {
            // On failure, the primary banner's action visibility is set to 8 and the secondary's
            // to 4, and the primary refresh receives true, unlike every other primary refresh in
            // this listener.
            this.activity.primaryBanner.setActionVisibility(8);
            if (this.activity.installController.getInstallStatus() == 1) {
                this.activity.primaryBanner.updateProgress(0.0f, 0, false);
            } else {
                this.activity.primaryBanner.updateProgress(-1.0f, 0, false);
            }
            this.activity.primaryBanner.refresh(true);
        }
        if (this.activity.secondaryBanner != null && this.activity.secondaryBanner.getVisibility() == 0) {
            this.activity.secondaryBanner.setActionVisibility(4);
            if (this.activity.installController.getInstallStatus() == 1) {
                this.activity.secondaryBanner.updateProgress(0.0f, 0, false);
            } else {
                this.activity.secondaryBanner.updateProgress(-1.0f, 0, false);
            }
            this.activity.secondaryBanner.refresh();
        }
    }

    @Override
    public final void onRefresh() {
        if (this.activity.primaryBanner != null && this.activity.primaryBanner.getVisibility() == 0) {
            this.activity.primaryBanner.refresh(false);
        }
        if (this.activity.secondaryBanner != null && this.activity.secondaryBanner.getVisibility() == 0) {
            this.activity.secondaryBanner.refresh();
        }
    }

    public PlayableViewStateListener(Stub_Playable_Portrait_Activity stub_Playable_Portrait_Activity, AdInfo adInfo) {
        this.activity = stub_Playable_Portrait_Activity;
        this.adInfo = adInfo;
    }
}

/*
 * Tells the interaction host whether a click is blocked, based on the ad's button type and its
 * install controller status.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.model.entities.AdInfo;

public final class InteractionGuard implements InteractionHost.InteractionGate {
    public final AdStateHolder holder;

    public InteractionGuard(AdStateHolder holder) {
        this.holder = holder;
    }

    @Override
    public boolean isInteractionBlocked() {
        AdStateHolder current = this.holder;
        InstallAdController installController = current.installController;
        // Without a controller, download ads are blocked and all other ads are not.
        if (installController == null) {
            return AdClickUtils.isDownloadButton(current.adInfo);
        }
        AdInfo adInfo = current.adInfo;
        // Only a download ad whose controller reports status 2 is not blocked.
        return !AdClickUtils.isDownloadButton(adInfo)
                || adInfo == null || adInfo.btnInteractionInfo == null
                || installController.getInstallStatus() != 2;
    }
}

/*
 * Relays download events to a waves banner view. Progress values above 10 go to its progress bar,
 * and values of 10 or less are ignored. On load, the banner refreshes and then handles an
 * AdInstalledEvent built from its adData. Finish, collapse and hidden events only refresh its
 * state.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.internal.ui.views.banner.WavesBannerView;

public final class WavesBannerListener implements AppDownloadHelper.AdEventListener {

    public final WavesBannerView banner;

    public WavesBannerListener(WavesBannerView view) {
        this.banner = view;
    }

    @Override
    public final void onProgress(int progress) {
        if (progress > 10) {
            this.banner.progressBar.setProgress(progress);
        }
    }

    @Override
    public final void onLoaded() {
        WavesBannerView view = this.banner;
        view.refreshState();
        view = this.banner;
        view.eventHandler.handleEvent(new AppDownloadHelper.AdInstalledEvent(view.adData));
    }

    @Override
    public final void onFinish() {
        this.banner.refreshState();
    }

    @Override
    public final void onCollapse() {
        this.banner.refreshState();
    }

    @Override
    public final void onHidden() {
        this.banner.refreshState();
    }
}

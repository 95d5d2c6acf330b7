/*
 * Forwards every InstallAdController download and install event to the banner held by a
 * FloatingAdDialog, so that the banner is refreshed on each one.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.internal.ui.views.banner.FloatBottomLandscapeBannerView;
import com.tapsdk.tapad.internal.ui.views.banner.FloatBottomPortraitBannerView;

public final class HostBannerListener implements InstallAdController.AdEventListener {
  public final FloatingAdDialog bannerHolder;

  public HostBannerListener(FloatingAdDialog holder) {
    this.bannerHolder = holder;
  }

  @Override
  public final void onProgress(int code) {
    refreshBanner();
  }

  @Override
  public final void onCancel() {
    refreshBanner();
  }

  @Override
  public final void onResume() {
    refreshBanner();
  }

  @Override
  public final void onComplete() {
    refreshBanner();
  }

  @Override
  public final void onInstalled() {
    refreshBanner();
  }

  /**
   * When both banners exist, only the portrait one is refreshed; with neither set, the event has
   * no effect. onProgress ignores its code argument.
   */
  private void refreshBanner() {
    FloatBottomPortraitBannerView portraitBanner = bannerHolder.portraitBanner;
    if (portraitBanner != null) {
      portraitBanner.refresh();
      return;
    }
    FloatBottomLandscapeBannerView landscapeBanner = bannerHolder.landscapeBanner;
    if (landscapeBanner != null) {
      landscapeBanner.refresh();
    }
  }
}

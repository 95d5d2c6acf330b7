/*
 * Sits between a banner ad request and the caller's listener, reporting each error and the first
 * successful fill to an AdLoadTrace before forwarding the callback; a null caller listener only
 * turns off forwarding.
 */
package com.tapsdk.tapad;

public final class BannerLoadListenerWrapper implements TapAdNative.BannerAdListener {

  public final AdLoadTrace tracker;
  public final TapAdNative.BannerAdListener listener;

  public BannerLoadListenerWrapper(AdLoadTrace tracker,
                                   TapAdNative.BannerAdListener listener) {
    this.tracker = tracker;
    this.listener = listener;
  }

  @Override
  public final void onError(int code, String message) {
    tracker.reportError(code);
    if (listener != null) {
      listener.onError(code, message);
    }
  }

  @Override
  public final void onBannerAdLoad(TapBannerAd bannerAd) {
    // compareAndSet lets only the first load report "filled". The elapsed time is clamped at zero,
    // so a clock reading earlier than startMillis reports 0 ms.
    if (tracker.loaded.compareAndSet(false, true)) {
      long costMs = Math.max(0L, tracker.clock.now() - tracker.startMillis);
      tracker.reporter.report(tracker.placementId, tracker.creativeId, tracker.trackingKey, tracker.adType, "filled", 1, tracker.scene, costMs, null);
    }
    if (listener != null) {
      listener.onBannerAdLoad(bannerAd);
    }
  }
}

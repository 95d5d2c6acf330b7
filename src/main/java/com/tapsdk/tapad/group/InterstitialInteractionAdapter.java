/*
 * Implements the interstitial's three-event listener by forwarding each event to the auto listener
 * given at construction.
 */
package com.tapsdk.tapad.group;

import com.tapsdk.tapad.group.ads.DirichletInterstitialAd;

/** Hands an auto-shown interstitial's events to the media's auto listener. */
public final class InterstitialInteractionAdapter implements DirichletInterstitialAd.InterstitialAdInteractionListener {
    private final DirichletAdNative.InterstitialAutoAdListener listener;

    public InterstitialInteractionAdapter(DirichletAdNative.InterstitialAutoAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAdShow() {
        // Each event checks for null, so an adapter built without a listener drops its events.
        if (listener != null) listener.onAdShow();
    }

    @Override
    public void onAdClick() {
        if (listener != null) listener.onAdClick();
    }

    @Override
    public void onAdClose() {
        if (listener != null) listener.onAdClose();
    }
}

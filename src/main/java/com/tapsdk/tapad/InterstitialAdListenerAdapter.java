/*
 * Forwards interstitial presenter events to an app listener held through a WeakReference, so
 * events are dropped once that listener has been collected. Each callback re-reads and null-checks
 * the reference. Close and error also remove this ad's trackId from the manager's loadingTrackIds
 * before notifying, while show, click and valid-show only forward.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.model.entities.AdInfo;

import java.lang.ref.WeakReference;

public final class InterstitialAdListenerAdapter implements InterstitialAdPresenter.InteractionListener {
    public final TapAdNativeImpl manager;
    public final WeakReference listenerRef;
    public final AdInfo adInfo;

    public InterstitialAdListenerAdapter(TapAdNativeImpl manager, WeakReference listenerRef, AdInfo adInfo) {
        this.manager = manager;
        this.listenerRef = listenerRef;
        this.adInfo = adInfo;
    }

    @Override
    public final void onAdShow() {
        TapInterstitialAd.InterstitialAdInteractionListener listener = (TapInterstitialAd.InterstitialAdInteractionListener) this.listenerRef.get();
        if (listener != null) {
            listener.onAdShow();
        }

    }

    @Override
    public final void onAdClick() {
        TapInterstitialAd.InterstitialAdInteractionListener listener = (TapInterstitialAd.InterstitialAdInteractionListener) this.listenerRef.get();
        if (listener != null) {
            listener.onAdClick();
        }

    }

    @Override
    public final void onAdClose() {
        // Removal runs even when the listener is gone, so the manager's tracking set never depends
        // on the app listener surviving.
        this.manager.loadingTrackIds.remove(this.adInfo.trackId);
        TapInterstitialAd.InterstitialAdInteractionListener listener = (TapInterstitialAd.InterstitialAdInteractionListener) this.listenerRef.get();
        if (listener != null) {
            listener.onAdClose();
        }

    }

    @Override
    public final void onAdValidShow() {
        TapInterstitialAd.InterstitialAdInteractionListener listener = (TapInterstitialAd.InterstitialAdInteractionListener) this.listenerRef.get();
        if (listener != null) {
            listener.onAdValidShow();
        }

    }

    @Override
    public final void onAdError(Throwable error) {
        // The error object is not passed on; the listener receives only the no-argument onAdError.
        this.manager.loadingTrackIds.remove(this.adInfo.trackId);
        TapInterstitialAd.InterstitialAdInteractionListener listener = (TapInterstitialAd.InterstitialAdInteractionListener) this.listenerRef.get();
        if (listener != null) {
            listener.onAdError();
        }

    }
}

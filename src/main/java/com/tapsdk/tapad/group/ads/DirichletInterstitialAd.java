/*
 * Wraps a network's interstitial so the media sees three events. setInteractionListener installs a
 * forwarding listener on the inner ad, and show asks the network to display it.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.view.View;

/** A loaded interstitial as the media sees it: it wraps the network's ad and hands its events on. */
public class DirichletInterstitialAd {
    public interface InterstitialAdInteractionListener {
        void onAdShow();

        void onAdClick();

        void onAdClose();
    }

    private final DirichletInterstitialInnerAd inner;
    public InterstitialAdInteractionListener listener;

    public DirichletInterstitialAd(DirichletInterstitialInnerAd inner) {
        this.inner = inner;
    }

    public void setInteractionListener(InterstitialAdInteractionListener listener) {
        this.listener = listener;
        // Replaces any listener on the inner ad. Only show, click and close are forwarded; other
        // events fall to the empty defaults. A null listener passed here fails once an event
        // arrives.
        inner.setListener(new DirichletInnerAd.InnerAdListener() {
            @Override public void onShow(DirichletInnerAd ad, View view) { listener.onAdShow(); }
            @Override public void onClick(DirichletInnerAd ad, View view, Object extra) { listener.onAdClick(); }
            @Override public void onClose(DirichletInnerAd ad) { listener.onAdClose(); }
        });
    }

    public void show(Activity activity) {
        // innerShow is protected, and this class can call it because it shares the package.
        inner.innerShow(activity);
    }
}

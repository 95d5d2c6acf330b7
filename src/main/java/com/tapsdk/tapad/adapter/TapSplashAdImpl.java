/*
 * Adapts a loaded splash to the mediation layer's splash type. Its three interaction events are
 * forwarded one to one, show places the ad in the given container, and destroy releases it through
 * dispose.
 */
package com.tapsdk.tapad.adapter;

import android.view.ViewGroup;

import com.tapsdk.tapad.TapSplashAd;
import com.tapsdk.tapad.group.ads.DirichletSplashAd;

/** A TapADN splash as the mediation layer's splash ad: shown in the media's container, its events passed on. */
public class TapSplashAdImpl implements DirichletSplashAd {
    final TapSplashAd ad;

    public TapSplashAdImpl(TapSplashAd ad) {
        this.ad = ad;
    }

    @Override
    public void setSplashInteractionListener(AdInteractionListener listener) {
        // A null listener is passed on as null rather than wrapped, so no wrapper ever calls into
        // a null listener.
        ad.setSplashInteractionListener(listener == null ? null : new TapSplashAd.AdInteractionListener() {
            @Override
            public void onAdShow() {
                listener.onAdShow();
            }

            @Override
            public void onAdClick() {
                listener.onAdClick();
            }

            @Override
            public void onAdClose() {
                listener.onAdClose();
            }
        });
    }

    @Override
    public void show(ViewGroup container) {
        ad.show(container);
    }

    @Override
    public void destroy() {
        // The mediation layer's destroy maps to the splash's dispose.
        ad.dispose();
    }
}

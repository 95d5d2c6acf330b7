/*
 * Wraps a network's banner. Validity and the view come straight from the inner ad, and
 * setBannerInteractionListener turns the inner ad's show, click and close events into calls on the
 * media's listener.
 */
package com.tapsdk.tapad.group.ads;

import android.view.View;

/** A loaded banner as the media sees it: it wraps the network's ad and hands its events on. */
public class DirichletBannerAd {
    public interface BannerInteractionListener {
        void onAdShow();

        void onAdClick();

        void onAdClose();
    }

    private final DirichletBannerInnerAd inner;

    public DirichletBannerAd(DirichletBannerInnerAd inner) {
        this.inner = inner;
    }

    public boolean isValid() {
        return inner.isValid();
    }

    public View getBannerView() {
        return inner.getBannerView();
    }

    public void setBannerInteractionListener(BannerInteractionListener listener) {
        // Replaces the inner ad's listener, so only the last listener set receives events. The
        // other InnerAdListener events keep their empty defaults.
        inner.setListener(new DirichletInnerAd.InnerAdListener() {
            @Override public void onShow(DirichletInnerAd ad, View view) { listener.onAdShow(); }
            @Override public void onClick(DirichletInnerAd ad, View view, Object extra) { listener.onAdClick(); }
            @Override public void onClose(DirichletInnerAd ad) { listener.onAdClose(); }
        });
    }
}

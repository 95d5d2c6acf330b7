/*
 * Adapts a loaded reward video to the mediation layer's reward ad type. The media's listener is
 * wrapped so that each source event with a counterpart is forwarded, and show hands the activity
 * straight to the wrapped ad.
 */
package com.tapsdk.tapad.adapter;

import android.app.Activity;

import com.tapsdk.tapad.TapRewardVideoAd;
import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;

/** A TapADN reward video as the mediation layer's reward ad: shown on the media's activity, its events passed on. */
public class TapRewardVideoVideoAdImpl implements DirichletRewardVideoAd {
    final TapRewardVideoAd ad;

    public TapRewardVideoVideoAdImpl(TapRewardVideoAd ad) {
        this.ad = ad;
    }

    @Override
    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        // A null listener is passed on as null rather than wrapped, so no wrapper ever calls into
        // a null listener.
        ad.setRewardAdInteractionListener(listener == null ? null : new TapRewardVideoAd.RewardAdInteractionListener() {
            @Override
            public void onAdShow(TapRewardVideoAd ad) {
                listener.onAdShow();
            }

            // The valid-show, video-complete and skip events are not passed on. The media's
            // listener gets only show, click, video error, close and reward verification.
            @Override
            public void onAdValidShow(TapRewardVideoAd ad) {
            }

            @Override
            public void onAdClick(TapRewardVideoAd ad) {
                listener.onAdClick();
            }

            @Override
            public void onVideoComplete(TapRewardVideoAd ad) {
            }

            @Override
            public void onVideoError(TapRewardVideoAd ad) {
                // The source event carries no code or text, so the listener always gets -1 with a
                // fixed message.
                listener.onVideoError(-1, "video error");
            }

            @Override
            public void onSkippedVideo(TapRewardVideoAd ad) {
            }

            @Override
            public void onAdClose(TapRewardVideoAd ad) {
                listener.onAdClose();
            }

            @Override
            public void onRewardVerify(TapRewardVideoAd ad, boolean verified, int amount, String name, int code, String message) {
                // The reward result is forwarded field by field, in the same order.
                listener.onRewardVerify(verified, amount, name, code, message);
            }
        });
    }

    @Override
    public void show(Activity activity) {
        ad.showRewardVideoAd(activity);
    }
}

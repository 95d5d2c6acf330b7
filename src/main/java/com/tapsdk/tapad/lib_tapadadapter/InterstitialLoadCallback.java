/*
 * Bridges a TapADN interstitial load to the mediation layer. A loaded ad is wrapped in an inner ad
 * that is also its interaction listener. Showing goes through the mediation layer's show, which
 * ends in innerShow. The ad's show, click, close and error events then reach the inner ad's
 * mediation listener. Price, validity, disposal and bid notices all delegate to the wrapped ad.
 */
package com.tapsdk.tapad.lib_tapadadapter;

import android.app.Activity;

import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapInterstitialAd;
import com.tapsdk.tapad.group.IAdIpc;
import com.tapsdk.tapad.group.ads.DirichletInterstitialInnerAd;

import java.util.Map;

/** A TapADN interstitial load answered to the mediation layer; showing it reports its events to the inner ad's listener. */
public class InterstitialLoadCallback implements TapAdNative.InterstitialAdListener {
    final IAdIpc.IAdLoadListener<DirichletInterstitialInnerAd> load;

    InterstitialLoadCallback(IAdIpc.IAdLoadListener<DirichletInterstitialInnerAd> load) {
        this.load = load;
    }

    @Override
    public void onError(int code, String message) {
        load.onLoadFail(code, message);
    }

    @Override
    public void onInterstitialAdLoad(TapInterstitialAd ad) {
        InnerAd inner = new InnerAd(ad);
        // The listener is attached at load time, before success is reported, so it is in place by
        // the time the media shows the ad.
        ad.setInteractionListener(inner);
        load.onLoadSuccess(java.util.Collections.singletonList(inner));
    }

    static final class InnerAd extends DirichletInterstitialInnerAd implements TapInterstitialAd.InterstitialAdInteractionListener {
        final TapInterstitialAd ad;

        InnerAd(TapInterstitialAd ad) {
            this.ad = ad;
        }

        @Override
        protected void innerShow(Activity activity) {
            // The TapADN ad shows itself in the given activity; this wrapper adds no view of its
            // own.
            ad.show(activity);
        }

        @Override
        public boolean isValid() {
            return ad.isValid();
        }

        @Override
        public void destroy() {
            super.destroy();
            ad.dispose();
        }

        @Override
        protected long getAAA() {
            // The price is the ad's own getPrice.
            return ad.getPrice();
        }

        @Override
        protected Map<String, Object> getMediaExtraInfo() {
            return ad.getMediaExtraInfo();
        }

        @Override
        public void innerWin(long lossEcpm, long secondPrice, String winAdnId) {
            // On a win, lossEcpm goes out as highest_loss_price and secondPrice as
            // expect_cost_price; on a loss, the winner's price and id go out as win_price and
            // adn_id.
            ad.sendWinNotification(TapTapADNInnerAds.winMap(lossEcpm, secondPrice));
        }

        @Override
        public void innerLoss(long lossEcpm, String winAdnId, String adnIdList) {
            ad.sendLossNotification(TapTapADNInnerAds.lossMap(lossEcpm, winAdnId));
        }

        @Override
        public void onAdShow() {
            // An interstitial has no view to pass, so show and click report null for it; the
            // valid-show callback below reports nothing.
            getListener().onShow(this, null);
        }

        @Override
        public void onAdValidShow() {
        }

        @Override
        public void onAdClick() {
            getListener().onClick(this, null, null);
        }

        @Override
        public void onAdClose() {
            getListener().onClose(this);
        }

        @Override
        public void onAdError() {
            // A show error is reported as a video error with code 104001 and the message "show
            // failed", whatever the SDK's cause.
            getListener().onVideoError(this, 104001, "show failed");
        }
    }
}

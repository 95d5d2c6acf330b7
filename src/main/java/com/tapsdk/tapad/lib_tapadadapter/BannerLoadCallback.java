/*
 * Bridges a TapADN banner load to the mediation layer. A load error becomes onLoadFail. A loaded
 * banner is wrapped in an inner ad that is also the banner's interaction listener, so its shows,
 * clicks and closes reach the inner ad's mediation listener. Its price, validity, disposal and win
 * or loss notices go through the same wrapper.
 */
package com.tapsdk.tapad.lib_tapadadapter;

import android.view.View;

import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapBannerAd;
import com.tapsdk.tapad.group.IAdIpc;
import com.tapsdk.tapad.group.ads.DirichletBannerInnerAd;

import java.util.Map;

/** A TapADN banner load answered to the mediation layer: the banner as its inner ad, its events to the inner ad's listener. */
public class BannerLoadCallback implements TapAdNative.BannerAdListener {
    final IAdIpc.IAdLoadListener<DirichletBannerInnerAd> load;

    BannerLoadCallback(IAdIpc.IAdLoadListener<DirichletBannerInnerAd> load) {
        this.load = load;
    }

    @Override
    public void onError(int code, String message) {
        load.onLoadFail(code, message);
    }

    @Override
    public void onBannerAdLoad(TapBannerAd ad) {
        InnerAd inner = new InnerAd(ad);
        // The interaction listener is set before success is reported, so the inner ad hears every
        // event from the moment the mediation layer holds it.
        ad.setBannerInteractionListener(inner);
        load.onLoadSuccess(java.util.Collections.singletonList(inner));
    }

    static final class InnerAd extends DirichletBannerInnerAd implements TapBannerAd.BannerInteractionListener {
        final TapBannerAd ad;

        InnerAd(TapBannerAd ad) {
            this.ad = ad;
        }

        @Override
        public View getBannerView() {
            return ad.getBannerView();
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
            // The price comes from the media extra info's bid_price: a number gives its long
            // value, and a missing map or a non-number gives 0.
            return TapTapADNInnerAds.price(ad.getMediaExtraInfo());
        }

        @Override
        protected Map<String, Object> getMediaExtraInfo() {
            return ad.getMediaExtraInfo();
        }

        @Override
        public void innerWin(long lossEcpm, long secondPrice, String winAdnId) {
            // The won notice carries secondPrice as expect_cost_price and lossEcpm as
            // highest_loss_price; for example innerWin(80, 95, id) sends {expect_cost_price=95,
            // highest_loss_price=80}.
            ad.sendWinNotification(TapTapADNInnerAds.winMap(lossEcpm, secondPrice));
        }

        @Override
        public void innerLoss(long lossEcpm, String winAdnId, String adnIdList) {
            // The lost notice carries the winning price and the winner's id as win_price and
            // adn_id.
            ad.sendLossNotification(TapTapADNInnerAds.lossMap(lossEcpm, winAdnId));
        }

        @Override
        public void onAdShow() {
        }

        /**
         * Only the valid show is reported as a show, and it passes the banner view; the plain
         * onAdShow above reports nothing.
         */
        @Override
        public void onAdValidShow() {
            getListener().onShow(this, ad.getBannerView());
        }

        @Override
        public void onAdClick() {
            getListener().onClick(this, ad.getBannerView(), null);
        }

        @Override
        public void onAdClose() {
            getListener().onClose(this);
        }
    }
}

/*
 * Bridges a TapADN feed load to the mediation layer as native feed ads, which the media lays out
 * itself. A null or empty result fails the load. Otherwise each feed ad is wrapped in a public
 * inner ad that exposes the raw feed ad for binding. The wrapper routes validity, disposal, price
 * and bid notices to that feed ad.
 */
package com.tapsdk.tapad.lib_tapadadapter;

import android.content.Context;

import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.group.IAdIpc;
import com.tapsdk.tapad.group.ads.DirichletNativeFeedInnerAd;

import java.util.List;
import java.util.Map;

/** A TapADN feed load answered to the mediation layer as native feed ads. */
public class NativeFeedLoadCallback implements TapAdNative.FeedAdListener {
    final Context context;
    final IAdIpc.IAdLoadListener<DirichletNativeFeedInnerAd> load;

    NativeFeedLoadCallback(Context context, IAdIpc.IAdLoadListener<DirichletNativeFeedInnerAd> load) {
        this.context = context;
        this.load = load;
    }

    @Override
    public void onError(int code, String message) {
        load.onLoadFail(code, message);
    }

    @Override
    public void onFeedAdLoad(List<TapFeedAd> ads) {
        if (ads == null || ads.isEmpty()) {
            load.onLoadFail(9999, "no feed ad");
            return;
        }
        List<DirichletNativeFeedInnerAd> inner = new java.util.ArrayList<>();
        // One wrapper per loaded feed ad, kept in the SDK's order; a null or empty list has
        // already failed above with 9999.
        for (TapFeedAd ad : ads) inner.add(new InnerAd(ad));
        load.onLoadSuccess(inner);
    }

    /** The feed ad itself is the media's to bind (feedAd); its price and bid notices go through it. */
    public static final class InnerAd extends DirichletNativeFeedInnerAd {
        /**
         * Public so the media can bind the feed ad's material and views itself; this wrapper
         * reports no shows or clicks.
         */
        public final TapFeedAd feedAd;

        InnerAd(TapFeedAd feedAd) {
            this.feedAd = feedAd;
        }

        @Override
        public boolean isValid() {
            return feedAd.isValid();
        }

        @Override
        public void destroy() {
            super.destroy();
            feedAd.dispose();
        }

        @Override
        protected long getAAA() {
            // The price is the feed ad's getPrice.
            return feedAd.getPrice();
        }

        @Override
        protected Map<String, Object> getMediaExtraInfo() {
            return feedAd.getMediaExtraInfo();
        }

        @Override
        public void innerWin(long lossEcpm, long secondPrice, String winAdnId) {
            // The won notice sends secondPrice as expect_cost_price and lossEcpm as
            // highest_loss_price.
            feedAd.sendWinNotification(TapTapADNInnerAds.winMap(lossEcpm, secondPrice));
        }

        @Override
        public void innerLoss(long lossEcpm, String winAdnId, String adnIdList) {
            // The lost notice sends the winning price as win_price and the winner's id as adn_id;
            // the bidder list is not passed on.
            feedAd.sendLossNotification(TapTapADNInnerAds.lossMap(lossEcpm, winAdnId));
        }
    }
}

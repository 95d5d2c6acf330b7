/*
 * Bridges a TapADN feed load to the mediation layer as express feed ads. Each loaded feed ad gets
 * its own inner ad. Nothing renders until the mediation layer calls render. That call first
 * registers the inner ad as the feed ad's render and interaction listener, then renders with the
 * converted option. A successful render stores the template view. Later shows and clicks report
 * that stored view.
 */
package com.tapsdk.tapad.lib_tapadadapter;

import android.app.Activity;
import android.view.View;

import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.TapFeedAdImpl;
import com.tapsdk.tapad.group.IAdIpc;
import com.tapsdk.tapad.group.ads.DirichletExpressFeedInnerAd;
import com.tapsdk.tapad.group.ads.feed.FeedOption;

import java.util.List;
import java.util.Map;

/**
 * A TapADN feed load answered to the mediation layer as an express feed ad: render
 * builds the ad's template view, reported through onRenderSuccess/onRenderFail; its clicks and shows too.
 */
public class ExpressFeedLoadCallback implements TapAdNative.FeedAdListener {
    final IAdIpc.IAdLoadListener<DirichletExpressFeedInnerAd> load;

    ExpressFeedLoadCallback(IAdIpc.IAdLoadListener<DirichletExpressFeedInnerAd> load) {
        this.load = load;
    }

    @Override
    public void onError(int code, String message) {
        load.onLoadFail(code, message);
    }

    @Override
    public void onFeedAdLoad(List<TapFeedAd> ads) {
        // A null or empty list is a failure (9999, "no feed ad"), so the mediation layer never
        // receives an empty success.
        if (ads == null || ads.isEmpty()) {
            load.onLoadFail(9999, "no feed ad");
            return;
        }
        List<DirichletExpressFeedInnerAd> inner = new java.util.ArrayList<>();
        // One inner ad per feed ad, in the order the SDK gave them.
        for (TapFeedAd ad : ads) inner.add(new InnerAd(ad));
        load.onLoadSuccess(inner);
    }

    static final class InnerAd extends DirichletExpressFeedInnerAd implements TapFeedAd.ExpressRenderListener, TapFeedAd.AdInteractionListener {
        final TapFeedAd feedAd;
        View view;

        InnerAd(TapFeedAd feedAd) {
            this.feedAd = feedAd;
        }

        @Override
        public void render(FeedOption option) {
            // Listeners are set on every render, before rendering starts, so render results and
            // interaction events from this render reach this inner ad. The field assignment needs
            // the loaded ad to be a TapFeedAdImpl.
            feedAd.setExpressRenderListener(this);
            ((TapFeedAdImpl) feedAd).adInteractionListener = this;
            feedAd.render(convert(option));
        }

        @Override
        public void render(Activity activity, FeedOption option) {
            feedAd.setExpressRenderListener(this);
            ((TapFeedAdImpl) feedAd).adInteractionListener = this;
            feedAd.render(activity, convert(option));
        }

        /** The mediation layer's option as the SDK's (as TapADNDataConverter, which stays out of the build, maps it). */
        static com.tapsdk.tapad.feed.FeedOption convert(FeedOption option) {
            // Any auto-play policy other than ALWAYS becomes WIFI; for example a mediation option
            // with policy WIFI and express size 360×200 becomes an SDK option with WIFI and
            // 360×200.
            com.tapsdk.tapad.feed.VideoOption.AutoPlayPolicy policy = option.videoOption.autoPlayPolicy == com.tapsdk.tapad.group.ads.feed.VideoOption.AutoPlayPolicy.ALWAYS
                    ? com.tapsdk.tapad.feed.VideoOption.AutoPlayPolicy.ALWAYS : com.tapsdk.tapad.feed.VideoOption.AutoPlayPolicy.WIFI;
            return new com.tapsdk.tapad.feed.FeedOption.Builder()
                    .videoOption(new com.tapsdk.tapad.feed.VideoOption.Builder().autoPlayPolicy(policy).build())
                    .expressWidth(option.expressWidth).expressHeight(option.expressHeight).build();
        }

        @Override
        public void onRenderSuccess(View view) {
            // The rendered view is kept because show and click callbacks report it; before a
            // render succeeds it is null.
            this.view = view;
            getListener().onRenderSuccess(this, view, view.getWidth(), view.getHeight());
        }

        @Override
        public void onRenderFail(View view, TapFeedAd ad, int code, String message) {
            getListener().onRenderFail(this, view, code, message);
        }

        /**
         * Shows report the stored template view, not anything from the callback.
         */
        @Override
        public void onAdShow(TapFeedAd ad) {
            getListener().onShow(this, view);
        }

        @Override
        public void onDistinctAdShow(TapFeedAd ad) {
        }

        @Override
        public void onAdValidView(TapFeedAd ad) {
        }

        @Override
        public void onAdClicked(View view, TapFeedAd ad) {
            // Both click kinds report the stored template view rather than the clicked view.
            getListener().onClick(this, this.view, null);
        }

        @Override
        public void onAdCreativeClick(View view, TapFeedAd ad) {
            getListener().onClick(this, this.view, null);
        }

        @Override
        public void onDownloadWindowConfirm(TapFeedAd ad) {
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
            // The price here is the feed ad's own getPrice, not the bid_price of its extra info.
            return feedAd.getPrice();
        }

        @Override
        protected Map<String, Object> getMediaExtraInfo() {
            return feedAd.getMediaExtraInfo();
        }

        @Override
        public void innerWin(long lossEcpm, long secondPrice, String winAdnId) {
            // The bid notices use the same maps as the other TapADN inner ads: expect_cost_price
            // and highest_loss_price on a win, win_price and adn_id on a loss.
            feedAd.sendWinNotification(TapTapADNInnerAds.winMap(lossEcpm, secondPrice));
        }

        @Override
        public void innerLoss(long lossEcpm, String winAdnId, String adnIdList) {
            feedAd.sendLossNotification(TapTapADNInnerAds.lossMap(lossEcpm, winAdnId));
        }
    }
}

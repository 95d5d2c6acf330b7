/*
 * Wraps a loaded GDT interstitial as an aggregator interstitial ad. The constructor attaches a
 * media listener that forwards video lifecycle events to the aggregator listener and remembers the
 * video duration for the completion event. innerShow reports the show to the listener and then
 * calls show or showFullScreenAD, chosen by the same insert-style test used when loading. Price,
 * extra info, bidding notices, validity and destroy are passed straight to the network ad.
 */
package com.tapsdk.tapad.lib_gdtadapter;

import android.app.Activity;

import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialMediaListener;
import com.qq.e.comm.util.AdError;
import com.tapsdk.tapad.group.ads.DirichletInterstitialInnerAd;
import com.tapsdk.tapad.group.utils.UIUtils;
import com.tapsdk.tapad.lib_gdtadapter.utils.Utils;

import java.util.Map;

public class TapGDTInterstitialInnerAd extends DirichletInterstitialInnerAd {
    /**
     * The network interstitial this wrapper owns; destroy() destroys it too.
     */
    UnifiedInterstitialAD ad;

    TapGDTInterstitialInnerAd(UnifiedInterstitialAD ad) {
        this.ad = ad;
        ad.setMediaListener(new UnifiedInterstitialMediaListener() {

            // Set by onVideoReady and passed on in onVideoComplete. If ready never fires, the
            // field keeps Java's default of 0.
            private long duration;

            @Override
            public void onVideoInit() {
                getListener().onVideoInit(TapGDTInterstitialInnerAd.this);
            }

            @Override
            public void onVideoLoading() {

            }

            @Override
            public void onVideoReady(long videoDuration) {
                duration = videoDuration;
                getListener().onVideoPrepared(TapGDTInterstitialInnerAd.this);
            }

            @Override
            public void onVideoStart() {
                getListener().onVideoStart(TapGDTInterstitialInnerAd.this);
            }

            @Override
            public void onVideoPause() {
                getListener().onVideoPause(TapGDTInterstitialInnerAd.this);
            }

            @Override
            public void onVideoComplete() {
                getListener().onVideoComplete(TapGDTInterstitialInnerAd.this, duration);
            }

            @Override
            public void onVideoError(AdError adError) {
                getListener().onVideoError(TapGDTInterstitialInnerAd.this, adError.getErrorCode(), adError.getErrorMsg());
            }

            @Override
            public void onVideoPageOpen() {

            }

            @Override
            public void onVideoPageClose() {

            }
        });
    }

    @Override
    public void destroy() {
        super.destroy();
        ad.destroy();
    }

    @Override
    protected void innerShow(Activity activity) {
        // The show is reported to the listener before the network show call is made.
        getListener().codebitShow(TapGDTInterstitialInnerAd.this, activity);
        // This must match the style test in TapGDTInterstitialAdLoadRunnable.loadAd, so that a
        // full-screen load is shown with showFullScreenAD.
        if (getConfig().getInsertStyle() == 1) {
            ad.show(activity);
        } else {
            ad.showFullScreenAD(activity);
        }
    }

    @Override
    protected long getAAA() {
        // The eCPM reported by the network ad is the price this ad uses in bidding.
        return ad.getECPM();
    }

    @Override
    protected Map<String, Object> getMediaExtraInfo() {
        return UIUtils.transferExtraInfo(ad.getExtraInfo());
    }

    @Override
    public void innerLoss(long lossEcpm, String winAdnId, String adnIdList) {
        ad.sendLossNotification(Utils.getLossMap(lossEcpm, winAdnId, adnIdList));
    }

    @Override
    public void innerWin(long lossEcpm, long secondPrice, String winAdnId) {
        // Only the price and the second price go into the win map; winAdnId is not included.
        ad.sendWinNotification(Utils.getWinMap(lossEcpm, secondPrice));
    }

    @Override
    public boolean isValid() {
        return ad.isValid();
    }
}

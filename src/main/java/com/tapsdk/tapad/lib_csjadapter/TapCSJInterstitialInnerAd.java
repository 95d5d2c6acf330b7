/*
 * Wraps a bytedance full-screen video ad as the aggregator's interstitial ad. The constructor
 * registers two listeners on the SDK ad, and they forward interaction and download events to
 * getListener() with this wrapper as the source. Bidding, showing, expiry and extra-info calls
 * delegate to the wrapped ad. destroy clears that reference, so these calls must come before it.
 */
package com.tapsdk.tapad.lib_csjadapter;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.tapsdk.tapad.group.ads.DirichletInterstitialInnerAd;
import com.tapsdk.tapad.group.utils.UIUtils;
import com.tapsdk.tapad.lib_csjadapter.utils.Utils;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class TapCSJInterstitialInnerAd extends DirichletInterstitialInnerAd {
    /**
     * Set in the constructor and cleared by destroy; every delegating method below dereferences
     * it.
     */
    TTFullScreenVideoAd ad;

    TapCSJInterstitialInnerAd(TTFullScreenVideoAd ad) {
        this.ad = ad;
        // The SDK callbacks carry no detail arguments, so the forwarded events pass null or 0 for
        // them; for example, onVideoComplete reports a duration of 0L.
        ad.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {

            @Override
            public void onAdClose() {
                getListener().onClose(TapCSJInterstitialInnerAd.this);
            }

            @Override
            public void onAdShow() {
                getListener().onShow(TapCSJInterstitialInnerAd.this, null);
            }

            @Override
            public void onAdVideoBarClick() {
                getListener().onClick(TapCSJInterstitialInnerAd.this, null, null);
            }

            @Override
            public void onSkippedVideo() {
                getListener().onSkip(TapCSJInterstitialInnerAd.this);
            }

            @Override
            public void onVideoComplete() {
                getListener().onVideoComplete(TapCSJInterstitialInnerAd.this, 0L);
            }
        });

        // The flags live in this anonymous listener instance, so they are tracked separately for
        // each wrapper ad.
        ad.setDownloadListener(new TTAppDownloadListener() {
            // 是否处于下载中
            private final AtomicBoolean isDownloading = new AtomicBoolean(false);

            // These two flags make onDownloadComplete and onInstalled fire at most once per ad
            // even if the SDK repeats the callback, and nothing resets them.
            final AtomicBoolean hasFinished = new AtomicBoolean(false);
            final AtomicBoolean hasInstalled = new AtomicBoolean(false);

            @Override
            public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                // Progress is reported only once the total size is known, and totalBytes fills
                // both size arguments.
                if (totalBytes > 0) {
                    getListener().onDownloadProgress(TapCSJInterstitialInnerAd.this, totalBytes, totalBytes, currBytes, appName, fileName);
                }

                // Only the first active callback after a reset raises onDownloadStart, because
                // pause and failure clear the flag. For example, active, active, paused, active
                // yields two start events.
                if (isDownloading.compareAndSet(false, true)) {
                    getListener().onDownloadStart(TapCSJInterstitialInnerAd.this, totalBytes, appName, fileName);
                }
            }

            @Override
            public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                isDownloading.set(false);
                // The SDK callback gives no reason, so the error is forwarded with code -1 and an
                // empty message.
                getListener().onDownloadError(TapCSJInterstitialInnerAd.this, totalBytes, totalBytes, currBytes, appName, fileName, -1, "");
            }

            @Override
            public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                if (hasFinished.compareAndSet(false, true)) {
                    getListener().onDownloadComplete(TapCSJInterstitialInnerAd.this, totalBytes, totalBytes, appName, fileName);
                }
            }

            @Override
            public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                isDownloading.set(false);
                getListener().onDownloadPause(TapCSJInterstitialInnerAd.this, totalBytes, totalBytes, currBytes, appName, fileName);
            }

            @Override
            public void onIdle() {
            }

            @Override
            public void onInstalled(String fileName, String appName) {
                if (hasInstalled.compareAndSet(false, true)) {
                    getListener().onInstalled(TapCSJInterstitialInnerAd.this, 0, appName, fileName);
                }
            }
        });
    }

    @Override
    public void destroy() {
        super.destroy();
        this.ad = null;
    }

    @Override
    protected long getAAA() {
        // The bid price is read from the SDK ad through Utils.getCSJPrice.
        return Utils.getCSJPrice(ad);
    }

    @Override
    protected Map<String, Object> getMediaExtraInfo() {
        return UIUtils.transferExtraInfo(ad.getMediaExtraInfo());
    }

    @Override
    public void innerLoss(long winPrice, String reason, String adnId) {
        // The loss is reported with the fixed reason "102", and the reason argument is not passed
        // on. The long price is widened to double.
        ad.loss((double) winPrice, "102", adnId);
    }

    @Override
    protected void innerShow(Activity activity) {
        // codebitShow is notified before the SDK starts showing the ad.
        getListener().codebitShow(this, activity);
        ad.showFullScreenVideoAd(activity);
    }

    @Override
    public void innerWin(long biddingPrice, long nextRankPrice, String adnId) {
        ad.win((double) biddingPrice);
    }

    @Override
    public boolean isValid() {
        // A timestamp equal to the expiration counts as expired, because the comparison is
        // strictly greater.
        return ad.getExpirationTimestamp() > UIUtils.getTimeStamp();
    }
}

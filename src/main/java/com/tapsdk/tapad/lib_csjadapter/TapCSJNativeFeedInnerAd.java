package com.tapsdk.tapad.lib_csjadapter;

import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.tapsdk.tapad.group.ads.DirichletNativeFeedInnerAd;
import com.tapsdk.tapad.group.utils.UIUtils;

/** Wraps one TTFeedAd of a load; valid while its expiration is still ahead, as the CSJ interstitial. */
public class TapCSJNativeFeedInnerAd extends DirichletNativeFeedInnerAd {
    TTFeedAd ad;

    TapCSJNativeFeedInnerAd(TTFeedAd ad) {
        this.ad = ad;
    }

    @Override
    public boolean isValid() {
        return ad.getExpirationTimestamp() > UIUtils.getTimeStamp();
    }
}

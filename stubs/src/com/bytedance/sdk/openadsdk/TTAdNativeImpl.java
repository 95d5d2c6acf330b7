package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;

/**
 * Stand-in for the CSJ SDK's loader: fills the code ids listed in the system property csj.fill
 * (comma-separated) on the main thread, and answers 20001 "no ad" for others.
 */
class TTAdNativeImpl implements TTAdNative {
    TTAdNativeImpl(Context context) {
    }

    @Override
    public void loadRewardVideoAd(AdSlot slot, RewardVideoAdListener listener) {
        boolean fill = Arrays.asList(System.getProperty("csj.fill", "").split(",")).contains(slot.codeId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!fill) {
                listener.onError(20001, "no ad for code " + slot.codeId);
                return;
            }
            TTRewardVideoAd ad = new TTRewardVideoAd(slot);
            listener.onRewardVideoAdLoad(ad);
            listener.onRewardVideoCached();
            listener.onRewardVideoCached(ad);
        });
    }
}

package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntConsumer;

/**
 * Stand-in for the CSJ SDK's loader: fills the code ids listed in the system property csj.fill
 * (comma-separated) on the main thread, and answers 20001 "no ad" for others.
 */
class TTAdNativeImpl implements TTAdNative {
    TTAdNativeImpl(Context context) {
    }

    private static void answer(AdSlot slot, IntConsumer error, Runnable fill) {
        boolean fills = Arrays.asList(System.getProperty("csj.fill", "").split(",")).contains(slot.codeId);
        new Handler(Looper.getMainLooper()).post(fills ? fill : () -> error.accept(20001));
    }

    @Override
    public void loadRewardVideoAd(AdSlot slot, RewardVideoAdListener listener) {
        answer(slot, code -> listener.onError(code, "no ad for code " + slot.codeId), () -> {
            TTRewardVideoAd ad = new TTRewardVideoAd(slot);
            listener.onRewardVideoAdLoad(ad);
            // Both cached callbacks fire straight after the load here, with none of the video
            // download delay the real CSJ SDK has.
            listener.onRewardVideoCached();
            listener.onRewardVideoCached(ad);
        });
    }

    @Override
    public void loadFeedAd(AdSlot slot, FeedAdListener listener) {
        answer(slot, code -> listener.onError(code, "no ad for code " + slot.codeId), () -> {
            List<TTFeedAd> ads = new ArrayList<>();
            for (int i = 0; i < slot.adCount; i++) {
                ads.add(new TTFeedAd());
            }
            listener.onFeedAdLoad(ads);
        });
    }

    @Override
    public void loadFullScreenVideoAd(AdSlot slot, FullScreenVideoAdListener listener) {
        answer(slot, code -> listener.onError(code, "no ad for code " + slot.codeId), () -> {
            TTFullScreenVideoAd ad = new TTFullScreenVideoAd(slot);
            listener.onFullScreenVideoAdLoad(ad);
            listener.onFullScreenVideoCached(ad);
        });
    }
}

package com.bytedance.sdk.openadsdk;

/** Stand-in for the CSJ SDK's ad loader. */
public interface TTAdNative {
    interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached();

        void onRewardVideoCached(TTRewardVideoAd ad);
    }

    void loadRewardVideoAd(AdSlot slot, RewardVideoAdListener listener);
}

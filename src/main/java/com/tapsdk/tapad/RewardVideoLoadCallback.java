/*
 * Receives the result of a reward video fetch run by TaskRunner: a failure goes to AdErrorReporter
 * under the rewarded ad type, and a success combines the AdInfo with the request, the owning
 * TapAdNativeImpl and the extras into a RewardVideoAd.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.model.entities.AdInfo;

public final class RewardVideoLoadCallback implements TaskRunner.Callback<AdInfo> {
    public final TapAdNativeImpl owner;
    public final TapAdNative.RewardVideoAdListener listener;
    public final AdRequest request;
    public final RewardContext.Extras extras;

    public RewardVideoLoadCallback(AdRequest request, TapAdNative.RewardVideoAdListener listener, TapAdNativeImpl owner, RewardContext.Extras extras) {
        this.owner = owner;
        this.listener = listener;
        this.request = request;
        this.extras = extras;
    }

    @Override
    public void onError(Exception cause) {
        AdErrorReporter.reportAdError(cause, listener, request.spaceId, AdType.RewardedAd);
    }

    @Override
    public void onSuccess(AdInfo result) {
        // With no listener the loaded ad is dropped; otherwise the same RewardVideoAd instance is
        // reported as loaded and then as cached, in that order.
        if (listener != null) {
            RewardVideoAd rewardVideoAd = new RewardVideoAd(request, owner, extras, result);
            listener.onRewardVideoAdLoad(rewardVideoAd);
            listener.onRewardVideoCached(rewardVideoAd);
        }
    }
}

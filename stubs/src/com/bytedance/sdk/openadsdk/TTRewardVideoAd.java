package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Bundle;

import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;

import adscreen.PlaceholderAdScreen;

/**
 * Stand-in for a loaded CSJ reward video, valid for an hour. Showing puts up the placeholder ad
 * screen: show, then once played its length video complete, reward verify and reward arrived, then
 * close when its Close button is tapped (an early close skips the video first).
 */
public class TTRewardVideoAd {
    private final AdSlot slot;
    private final long expiration = System.currentTimeMillis() + 3600_000L;
    private RewardAdInteractionListener listener;

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg);

        void onSkippedVideo();

        void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo);
    }

    TTRewardVideoAd(AdSlot slot) {
        this.slot = slot;
    }

    public long getExpirationTimestamp() {
        return expiration;
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    public MediationBaseManager getMediationManager() {
        return new MediationBaseManager(new MediationAdEcpmInfo("0", "pangle", slot.codeId));
    }

    public void showRewardVideoAd(Activity activity) {
        listener.onAdShow();
        PlaceholderAdScreen.show(activity, slot.codeId, new PlaceholderAdScreen.Listener() {
            @Override
            public void onPlayed() {
                listener.onVideoComplete();
                listener.onRewardVerify(true, 1, "", 0, "");
                listener.onRewardArrived(true, 0, new Bundle());
            }

            @Override
            public void onClosed(boolean played) {
                if (!played) {
                    listener.onSkippedVideo();
                }
                listener.onAdClose();
            }
        });
    }
}

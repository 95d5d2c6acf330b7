/*
 * Exposes a loaded reward video's validity, price, extra info, bidding notices, disposal and
 * showing on an Activity. Every listener callback receives the ad itself, so one listener can
 * serve several ads.
 */
package com.tapsdk.tapad;

import android.app.Activity;

import java.util.Map;

/** A loaded reward video: RewardVideoAd on the Java path, RewardVideoAdController.RewardVideoAdHandle on the wasm path. */
public interface TapRewardVideoAd {
    boolean isValid();

    long getPrice();

    Map<String, Object> getMediaExtraInfo();

    void sendWinNotification(Map<String, Object> bidding);

    void sendLossNotification(Map<String, Object> bidding);

    void dispose();

    void setRewardAdInteractionListener(RewardAdInteractionListener listener);

    void showRewardVideoAd(Activity activity);

    interface RewardAdInteractionListener {
        void onAdShow(TapRewardVideoAd ad);

        void onAdValidShow(TapRewardVideoAd ad);

        void onAdClick(TapRewardVideoAd ad);

        void onVideoComplete(TapRewardVideoAd ad);

        void onVideoError(TapRewardVideoAd ad);

        void onSkippedVideo(TapRewardVideoAd ad);

        void onAdClose(TapRewardVideoAd ad);

        /**
         * The reward outcome arrives as a verified flag with the reward amount and name, plus a
         * numeric code and a message.
         */
        void onRewardVerify(TapRewardVideoAd ad, boolean verified, int amount, String name, int code, String message);
    }
}

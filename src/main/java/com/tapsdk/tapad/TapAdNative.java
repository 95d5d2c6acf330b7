/*
 * Declares the load calls for the five ad formats, each paired with its own listener interface
 * through which the loaded ad comes back, plus lifecycle calls (dispose, pause, resume) and
 * bidding reports. Each listener adds its load callback to CommonListener; the reward listener
 * adds a second, cached callback.
 */
package com.tapsdk.tapad;

import android.content.Context;

import com.tapsdk.tapad.internal.CommonListener;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.util.List;
import java.util.Map;

/** The SDK's ad loader for one Context, made by TapAdManager.createAdNative; TapAdNativeImpl is its implementation. */
public interface TapAdNative {
    void loadFeedAd(AdRequest request, FeedAdListener listener);

    void loadBannerAd(AdRequest request, BannerAdListener listener);

    void loadInterstitialAd(AdRequest request, InterstitialAdListener listener);

    void loadRewardVideoAd(AdRequest request, RewardVideoAdListener listener);

    void loadSplashAd(AdRequest request, SplashAdListener listener);

    void dispose();

    void pause();

    void resume();

    /**
     * The bidding outcome takes the ad as an AdInfo plus its type, while sendLossNotification
     * below takes the ad as a String.
     */
    void reportBiddingResult(AdType adType, boolean isSuccess, AdInfo adInfo, Map<String, Object> additional);

    void sendLossNotification(String adInfo, Map<String, Object> additional);

    int canSwitchPassiveConnection();

    Context getContext();

    interface FeedAdListener extends CommonListener {
        /**
         * Feed loads hand back a list, so one request can yield several ads; each other format
         * hands back a single ad.
         */
        void onFeedAdLoad(List<TapFeedAd> ads);
    }

    interface BannerAdListener extends CommonListener {
        void onBannerAdLoad(TapBannerAd ad);
    }

    interface InterstitialAdListener extends CommonListener {
        void onInterstitialAdLoad(TapInterstitialAd ad);
    }

    interface RewardVideoAdListener extends CommonListener {
        void onRewardVideoAdLoad(TapRewardVideoAd ad);

        void onRewardVideoCached(TapRewardVideoAd ad);
    }

    interface SplashAdListener extends CommonListener {
        void onSplashAdLoad(TapSplashAd ad);
    }
}

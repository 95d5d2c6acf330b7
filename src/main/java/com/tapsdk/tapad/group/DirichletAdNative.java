package com.tapsdk.tapad.group;

import android.app.Activity;

import com.tapsdk.tapad.group.ads.DirichletBannerAd;
import com.tapsdk.tapad.group.ads.DirichletInterstitialAd;
import com.tapsdk.tapad.group.ads.DirichletSplashAd;

/** Loads and shows the mediated ads of one activity. */
public interface DirichletAdNative {

    void showRewardVideoAutoAd(DirichletAdRequest request, Activity activity, RewardVideoAutoAdListener listener);

    void loadBannerAd(DirichletAdRequest request, BannerAdListener listener);

    void loadInterstitialAd(DirichletAdRequest request, InterstitialAdListener listener);

    interface RewardVideoAutoAdListener {
        void onAdShow();

        void onAdClose();

        void onAdClick();

        void onError(int code, String msg);

        void onRewardVerify(boolean verified, int amount, String name, int code, String msg);
    }

    interface BannerAdListener {
        void onBannerAdLoad(DirichletBannerAd ad);

        void onError(int code, String message);
    }

    interface BannerAutoAdListener {
        void onAdShow();

        void onAdClick();

        void onAdClose();
    }

    interface InterstitialAdListener {
        void onInterstitialAdLoad(DirichletInterstitialAd ad);

        void onError(int code, String message);
    }

    interface InterstitialAutoAdListener {
        void onAdShow();

        void onAdClick();

        void onAdClose();

        void onError(int code, String message);
    }

    interface SplashAdListener {
        void onSplashAdLoad(DirichletSplashAd ad);

        void onError(int code, String message);
    }

    interface SplashAutoAdListener {
        void onAdShow();

        void onAdClick();

        void onAdClose();

        void onError(int code, String message);
    }
}

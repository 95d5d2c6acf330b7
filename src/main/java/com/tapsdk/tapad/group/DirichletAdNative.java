package com.tapsdk.tapad.group;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tapsdk.tapad.group.ads.DirichletBannerAd;
import com.tapsdk.tapad.group.ads.DirichletExpressFeedInnerAd;
import com.tapsdk.tapad.group.ads.DirichletInterstitialAd;
import com.tapsdk.tapad.group.ads.DirichletNativeFeedInnerAd;
import com.tapsdk.tapad.group.ads.DirichletSplashAd;

import java.util.List;

/** Loads and shows the mediated ads of one activity. */
public interface DirichletAdNative {

    void showRewardVideoAutoAd(DirichletAdRequest request, Activity activity, RewardVideoAutoAdListener listener);

    void loadBannerAd(DirichletAdRequest request, BannerAdListener listener);

    void loadInterstitialAd(DirichletAdRequest request, InterstitialAdListener listener);

    /** Loads a banner into the space's queue, from which the next banner load of the space is served. */
    void preloadBannerAd(DirichletAdRequest request);

    /** Shows the space's banners in the container, the next one at each refresh (request.slideInternal, 30 to 120 s). */
    void showBannerAutoAd(DirichletAdRequest request, FrameLayout container, BannerAutoAdListener listener);

    /** Loads an interstitial into the space's queue, from which the next interstitial load of the space is served. */
    void preloadInterstitialAd(DirichletAdRequest request);

    /** Shows the space's interstitial on the activity: the cached one if there is one (and caches the next), else the one it loads. */
    void showInterstitialAutoAd(DirichletAdRequest request, Activity activity, InterstitialAutoAdListener listener);

    void loadSplashAd(DirichletAdRequest request, SplashAdListener listener);

    /** Loads the splash and shows it in the container; a later call makes this one's callbacks stale. */
    void showSplashAutoAd(DirichletAdRequest request, ViewGroup container, SplashAutoAdListener listener);

    void loadNativeFeedAd(DirichletAdRequest request, NativeFeedAdListener listener);

    void loadExpressFeedAd(DirichletAdRequest request, ExpressFeedAdListener listener);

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

    interface NativeFeedAdListener {
        void onNativeFeedAdLoad(List<DirichletNativeFeedInnerAd> ads);

        void onError(int code, String message);
    }

    interface ExpressFeedAdListener {
        void onExpressFeedAdLoad(List<DirichletExpressFeedInnerAd> ads);

        void onError(int code, String message);
    }
}

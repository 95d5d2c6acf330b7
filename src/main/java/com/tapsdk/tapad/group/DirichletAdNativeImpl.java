package com.tapsdk.tapad.group;

import android.app.Activity;
import android.util.Log;

import com.tapsdk.tapad.AdType;
import com.tapsdk.tapad.group.ads.DirichletBannerAd;
import com.tapsdk.tapad.group.ads.DirichletBannerInnerAd;
import com.tapsdk.tapad.group.ads.DirichletInnerAd;
import com.tapsdk.tapad.group.ads.DirichletInterstitialAd;
import com.tapsdk.tapad.group.ads.DirichletInterstitialInnerAd;
import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;
import com.tapsdk.tapad.group.config.DirichletSdkImpl;
import com.tapsdk.tapad.group.config.MediationConfigClient;
import com.tapsdk.tapad.group.constants.Constants;
import com.tapsdk.tapad.group.model.AdCodeBitConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the waterfall of a space: the code bits the config server names, in order, each through its
 * network's loader (found by class name); the first that fills wins, and when none does the
 * listener gets 200003 "无填充".
 */
public class DirichletAdNativeImpl implements DirichletAdNative {
    private static final String TAG = "DirichletAD";
    public static final int NO_FILL_CODE = 200003;
    /** Loaders by network and ad type, kept under these names for this lookup. */
    public static final Map<String, String> LOADERS = new HashMap<>();

    static {
        LOADERS.put(AdNetworkType.AD_TAP + "/" + AdType.RewardedAd, "com.tapsdk.tapad.adapter.TapTapADNRewardedAdLoadRunnable");
        LOADERS.put(AdNetworkType.AD_TAP + "/" + AdType.Banner, "com.tapsdk.tapad.lib_tapadadapter.TapTapADNBannerLoadRunnable");
        LOADERS.put(AdNetworkType.AD_GDT + "/" + AdType.Banner, "com.tapsdk.tapad.lib_gdtadapter.TapGDTBannerLoadRunnable");
        LOADERS.put(AdNetworkType.AD_TAP + "/" + AdType.InterstitialAd, "com.tapsdk.tapad.lib_tapadadapter.TapTapADNInterstitialAdLoadRunnable");
        LOADERS.put(AdNetworkType.AD_TT + "/" + AdType.InterstitialAd, "com.tapsdk.tapad.lib_csjadapter.TapCSJInterstitialAdLoadRunnable");
        LOADERS.put(AdNetworkType.AD_GDT + "/" + AdType.InterstitialAd, "com.tapsdk.tapad.lib_gdtadapter.TapGDTInterstitialAdLoadRunnable");
    }

    private final Activity activity;

    public DirichletAdNativeImpl(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void showRewardVideoAutoAd(DirichletAdRequest request, Activity activity, RewardVideoAutoAdListener listener) {
        load(AdType.RewardedAd, request, activity, new IAdIpc.IAdLoadListener<DirichletRewardVideoAd>() {
            @Override
            public void onLoadSuccess(List<DirichletRewardVideoAd> ads) {
                DirichletRewardVideoAd ad = ads.get(0);
                ad.setRewardAdInteractionListener(new DirichletRewardVideoAd.RewardAdInteractionListener() {
                    @Override public void onAdShow() { listener.onAdShow(); }
                    @Override public void onAdClick() { listener.onAdClick(); }
                    @Override public void onAdClose() { listener.onAdClose(); }
                    @Override public void onVideoError(int code, String msg) { listener.onError(code, msg); }

                    @Override
                    public void onRewardVerify(boolean verified, int amount, String name, int code, String msg) {
                        listener.onRewardVerify(verified, amount, name, code, msg);
                    }
                });
                ad.show(activity);
            }

            @Override
            public void onLoadFail(int code, String message) {
                listener.onError(code, message);
            }
        });
    }

    @Override
    public void loadBannerAd(DirichletAdRequest request, BannerAdListener listener) {
        load(AdType.Banner, request, activity, new IAdIpc.IAdLoadListener<DirichletBannerInnerAd>() {
            @Override
            public void onLoadSuccess(List<DirichletBannerInnerAd> ads) {
                listener.onBannerAdLoad(new DirichletBannerAd(ads.get(0)));
            }

            @Override
            public void onLoadFail(int code, String message) {
                listener.onError(code, message);
            }
        });
    }

    @Override
    public void loadInterstitialAd(DirichletAdRequest request, InterstitialAdListener listener) {
        load(AdType.InterstitialAd, request, activity, new IAdIpc.IAdLoadListener<DirichletInterstitialInnerAd>() {
            @Override
            public void onLoadSuccess(List<DirichletInterstitialInnerAd> ads) {
                listener.onInterstitialAdLoad(new DirichletInterstitialAd(ads.get(0)));
            }

            @Override
            public void onLoadFail(int code, String message) {
                listener.onError(code, message);
            }
        });
    }

    private <T> void load(AdType type, DirichletAdRequest request, Activity activity, IAdIpc.IAdLoadListener<T> listener) {
        MediationConfigClient client = DirichletSdkImpl.getInstance().getClient();
        if (client == null) {
            listener.onLoadFail(Constants.SDK_INIT_ERROR_CODE, "DirichletSdk is not initialised");
            return;
        }
        client.codeBits(request.spaceId, type, bits -> new Waterfall<>(type, request, activity, bits, listener).next(0),
                e -> listener.onLoadFail(Constants.SDK_AD_LOAD_ERROR_CODE, "space config: " + e.getMessage()));
    }

    /** One load through the code bits of a space, in order. */
    static final class Waterfall<T> {
        final AdType type;
        final DirichletAdRequest request;
        final Activity activity;
        final List<AdCodeBitConfig> bits;
        final IAdIpc.IAdLoadListener<T> listener;

        Waterfall(AdType type, DirichletAdRequest request, Activity activity, List<AdCodeBitConfig> bits, IAdIpc.IAdLoadListener<T> listener) {
            this.type = type;
            this.request = request;
            this.activity = activity;
            this.bits = bits;
            this.listener = listener;
        }

        @SuppressWarnings("unchecked")
        void next(int index) {
            if (index >= bits.size()) {
                listener.onLoadFail(NO_FILL_CODE, "无填充");
                return;
            }
            AdCodeBitConfig bit = bits.get(index);
            AdLoadRunnable<T> loader;
            try {
                loader = (AdLoadRunnable<T>) Class.forName(LOADERS.get(bit.networkType + "/" + type)).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | LinkageError | NullPointerException e) {
                Log.w(TAG, "code bit " + index + ": no " + type + " loader of network " + bit.networkType + " in the build");
                next(index + 1);
                return;
            }
            loader.config = bit;
            loader.context = activity;
            loader.request = request;
            loader.listener = new IAdIpc.IAdLoadListener<T>() {
                private boolean done;

                @Override
                public synchronized void onLoadSuccess(List<T> ads) {
                    if (done) return;
                    done = true;
                    if (ads == null || ads.isEmpty()) {
                        next(index + 1);
                        return;
                    }
                    for (T ad : ads) {
                        if (ad instanceof DirichletInnerAd) ((DirichletInnerAd) ad).setConfig(bit);
                    }
                    listener.onLoadSuccess(ads);
                }

                @Override
                public synchronized void onLoadFail(int code, String message) {
                    if (done) return;
                    done = true;
                    Log.d(TAG, "code bit " + index + " (" + bit.networkType + ") failed: " + code + " " + message);
                    next(index + 1);
                }
            };
            try {
                loader.run();
            } catch (RuntimeException e) {
                loader.listener.onLoadFail(Constants.SDK_AD_LOAD_ERROR_CODE, String.valueOf(e));
            }
        }
    }
}

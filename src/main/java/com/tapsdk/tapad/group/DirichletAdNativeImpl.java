/*
 * Mediates every ad load of one activity. Each load asks the config client for the space's code
 * bits, then a Waterfall tries them in order: it builds each network's loader by reflection from
 * LOADERS and moves on when a loader is missing, fails, throws or returns no ads. Banner and
 * interstitial loads are first served from per-space queues in the shared AdCacheManager, and the
 * preload methods fill those queues through the same waterfall. The auto methods report a load
 * event and then show what loads in the given activity or container.
 */
package com.tapsdk.tapad.group;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tapsdk.tapad.AdType;
import com.tapsdk.tapad.group.ads.DirichletBannerAd;
import com.tapsdk.tapad.group.ads.DirichletBannerInnerAd;
import com.tapsdk.tapad.group.ads.DirichletInnerAd;
import com.tapsdk.tapad.group.ads.DirichletInterstitialAd;
import com.tapsdk.tapad.group.ads.DirichletInterstitialInnerAd;
import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;
import com.tapsdk.tapad.group.ads.DirichletSplashAd;
import com.tapsdk.tapad.group.config.DirichletSdkImpl;
import com.tapsdk.tapad.group.config.MediationConfigClient;
import com.tapsdk.tapad.group.constants.Constants;
import com.tapsdk.tapad.group.model.AdCodeBitConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Runs the waterfall of a space: the code bits the config server names, in order, each through its
 * network's loader (found by class name); the first that fills wins, and when none does the
 * listener gets 200003 "无填充".
 */
public class DirichletAdNativeImpl implements DirichletAdNative {
    private static final String TAG = "DirichletAD";
    /**
     * Given to the listener when the waterfall runs out of code bits, including when the space has
     * none at all.
     */
    public static final int NO_FILL_CODE = 200003;
    /** Loaders by network and ad type, kept under these names for this lookup. */
    public static final Map<String, String> LOADERS = new HashMap<>();

    static {
        // Each key is the network's default enum string, a slash, then the ad type, for example
        // AD_TAP rather than tapadn. Waterfall.next concatenates its key the same way, so the two
        // must stay in step. A pair with no entry makes that code bit be skipped.
        LOADERS.put(AdNetworkType.AD_TAP + "/" + AdType.RewardedAd, "com.tapsdk.tapad.adapter.TapTapADNRewardedAdLoadRunnable");
        LOADERS.put(AdNetworkType.AD_TAP + "/" + AdType.Banner, "com.tapsdk.tapad.lib_tapadadapter.TapTapADNBannerLoadRunnable");
        LOADERS.put(AdNetworkType.AD_GDT + "/" + AdType.Banner, "com.tapsdk.tapad.lib_gdtadapter.TapGDTBannerLoadRunnable");
        LOADERS.put(AdNetworkType.AD_TAP + "/" + AdType.InterstitialAd, "com.tapsdk.tapad.lib_tapadadapter.TapTapADNInterstitialAdLoadRunnable");
        LOADERS.put(AdNetworkType.AD_TT + "/" + AdType.InterstitialAd, "com.tapsdk.tapad.lib_csjadapter.TapCSJInterstitialAdLoadRunnable");
        LOADERS.put(AdNetworkType.AD_GDT + "/" + AdType.InterstitialAd, "com.tapsdk.tapad.lib_gdtadapter.TapGDTInterstitialAdLoadRunnable");
        LOADERS.put(AdNetworkType.AD_TAP + "/" + AdType.SplashAd, "com.tapsdk.tapad.adapter.TapTapADNSplashAdLoadRunnable");
        LOADERS.put(AdNetworkType.AD_TAP + "/" + AdType.NativeFeedAd, "com.tapsdk.tapad.lib_tapadadapter.TapTapADNNativeFeedAdLoadRunnable");
        LOADERS.put(AdNetworkType.AD_TT + "/" + AdType.NativeFeedAd, "com.tapsdk.tapad.lib_csjadapter.TapCSJNativeFeedAdLoadRunnable");
        LOADERS.put(AdNetworkType.AD_TAP + "/" + AdType.ExpressFeedAd, "com.tapsdk.tapad.lib_tapadadapter.TapTapADNExpressFeedAdLoadRunnable");
        LOADERS.put(AdNetworkType.AD_GDT + "/" + AdType.ExpressFeedAd, "com.tapsdk.tapad.lib_gdtadapter.TapGDTExpressFeedAdLoadRunnable");
    }

    /**
     * Used as the loaders' context by every load except the reward video, which uses the activity
     * passed to its show call.
     */
    private final Activity activity;
    /** This native's banner and interstitial queues, splash slot and banner refresh. */
    public final AdCacheManager cache = new AdCacheManager(this);

    public DirichletAdNativeImpl(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void showRewardVideoAutoAd(DirichletAdRequest request, Activity activity, RewardVideoAutoAdListener listener) {
        cache.reportLoadEvent(request, AdType.RewardedAd, "showRewardVideoAutoAd", null);
        load(AdType.RewardedAd, request, activity, new IAdIpc.IAdLoadListener<DirichletRewardVideoAd>() {
            @Override
            public void onLoadSuccess(List<DirichletRewardVideoAd> ads) {
                // Only the first ad is shown; the waterfall passes on only lists that are neither
                // null nor empty.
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
                // The listener is attached before show so that the show event itself reaches the
                // media.
                ad.show(activity);
            }

            @Override
            public void onLoadFail(int code, String message) {
                listener.onError(code, message);
            }
        });
    }

    /** Serves a valid banner of the space's queue if there is one, else loads one through the waterfall. */
    @Override
    public void loadBannerAd(DirichletAdRequest request, BannerAdListener listener) {
        // A space with no queue yet, because it was never preloaded, goes straight to the
        // waterfall.
        BlockingQueue<DirichletBannerAd> queue = cache.bannerQueues.get(request.spaceId);
        // Invalid banners are polled and dropped until a valid one turns up or the queue empties.
        // For example, a queue holding one invalid banner is emptied, and then the waterfall loads
        // a fresh one.
        for (DirichletBannerAd ad; queue != null && (ad = queue.poll()) != null; ) {
            if (ad.isValid()) {
                Log.d(TAG, "space " + request.spaceId + ": banner from the cache");
                listener.onBannerAdLoad(ad);
                return;
            }
        }
        loadBannerThroughWaterfall(request, listener);
    }

    private void loadBannerThroughWaterfall(DirichletAdRequest request, BannerAdListener listener) {
        load(AdType.Banner, request, activity, new IAdIpc.IAdLoadListener<DirichletBannerInnerAd>() {
            @Override
            public void onLoadSuccess(List<DirichletBannerInnerAd> ads) {
                // The network's inner ad is wrapped in a DirichletBannerAd for the media.
                listener.onBannerAdLoad(new DirichletBannerAd(ads.get(0)));
            }

            @Override
            public void onLoadFail(int code, String message) {
                listener.onError(code, message);
            }
        });
    }

    /** Serves the space's cached interstitial if there is one, else loads one through the waterfall. */
    @Override
    public void loadInterstitialAd(DirichletAdRequest request, InterstitialAdListener listener) {
        DirichletInterstitialAd cached = cachedInterstitial(request);
        if (cached != null) {
            // The cached ad is handed over as is, and nothing here refills the queue.
            listener.onInterstitialAdLoad(cached);
            return;
        }
        loadInterstitialThroughWaterfall(request, listener);
    }

    private DirichletInterstitialAd cachedInterstitial(DirichletAdRequest request) {
        BlockingQueue<DirichletInterstitialAd> queue = cache.interstitialQueues.get(request.spaceId);
        // Unlike banners, a cached interstitial is served without a validity check.
        DirichletInterstitialAd cached = queue == null ? null : queue.poll();
        if (cached != null) {
            Log.d(TAG, "space " + request.spaceId + ": interstitial from the cache");
        }
        return cached;
    }

    private void loadInterstitialThroughWaterfall(DirichletAdRequest request, InterstitialAdListener listener) {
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

    @Override
    public void preloadBannerAd(DirichletAdRequest request) {
        // putIfAbsent keeps an existing queue and the ad in it. Capacity 1 means at most one
        // cached banner per space.
        cache.bannerQueues.putIfAbsent(request.spaceId, new ArrayBlockingQueue<>(1));
        loadBannerThroughWaterfall(request, new BannerCacheListener(cache, request));
    }

    @Override
    public void showBannerAutoAd(DirichletAdRequest request, FrameLayout container, BannerAutoAdListener listener) {
        cache.reportLoadEvent(request, AdType.Banner, "showBannerAutoAd", null);
        // The refresher is created before the first banner loads, and it becomes that banner's
        // interaction listener.
        AdCacheManager.BannerAutoRefresher refresher = cache.new BannerAutoRefresher(request, container, listener);
        loadBannerAd(request, new BannerAdListener() {
            @Override
            public void onBannerAdLoad(DirichletBannerAd ad) {
                ad.setBannerInteractionListener(refresher);
                // The container is cleared first, so only the new banner is shown in it.
                container.removeAllViews();
                container.addView(ad.getBannerView());
                // the banner of the first refresh
                preloadBannerAd(request);
            }

            @Override
            public void onError(int code, String message) {
                // BannerAutoAdListener has no error callback, so a failed first load is only
                // logged.
                Log.w(TAG, "space " + request.spaceId + ": auto banner failed, " + code + " " + message);
            }
        });
    }

    @Override
    public void preloadInterstitialAd(DirichletAdRequest request) {
        // As with banners, an existing queue is kept, and it holds at most one interstitial per
        // space.
        cache.interstitialQueues.putIfAbsent(request.spaceId, new ArrayBlockingQueue<>(1));
        loadInterstitialThroughWaterfall(request, new InterstitialCacheListener(cache, request));
    }

    @Override
    public void showInterstitialAutoAd(DirichletAdRequest request, Activity activity, InterstitialAutoAdListener listener) {
        cache.reportLoadEvent(request, AdType.InterstitialAd, "showInterstitialAutoAd", null);
        // Makes sure the space's queue exists before the cached ad is taken from it and before the
        // load below may fill it.
        cache.interstitialQueues.putIfAbsent(request.spaceId, new ArrayBlockingQueue<>(1));
        // One adapter serves both the cached ad and a loaded one, so the media's listener gets the
        // same events from either.
        InterstitialInteractionAdapter adapter = new InterstitialInteractionAdapter(listener);
        DirichletInterstitialAd cached = cachedInterstitial(request);
        if (cached != null) {
            cached.setInteractionListener(adapter);
            // The cached ad is shown before the load below even starts.
            cached.show(activity);
        }
        // Without a cached ad the loaded one is shown; after a cached one it is queued for the next call.
        loadInterstitialThroughWaterfall(request, new InterstitialAutoLoadListener(cache, new AtomicBoolean(cached != null), adapter, activity, request, listener));
    }

    @Override
    public void loadSplashAd(DirichletAdRequest request, SplashAdListener listener) {
        // The explicit type argument fixes T for the lambda, which passes on only the first ad of
        // the list.
        load(AdType.SplashAd, request, activity, DirichletAdNativeImpl.<DirichletSplashAd>answer(ads -> listener.onSplashAdLoad(ads.get(0)), listener::onError));
    }

    @Override
    public void showSplashAutoAd(DirichletAdRequest request, ViewGroup container, SplashAutoAdListener listener) {
        cache.reportLoadEvent(request, AdType.SplashAd, "showSplashAutoAd", null);
        // The increment runs under the cache's lock, so concurrent calls never share an id and the
        // latest call always holds the highest one.
        int loadId;
        synchronized (cache) {
            loadId = ++cache.loadSeq;
        }
        loadSplashAd(request, new SplashAutoListener(cache, loadId, listener, container));
    }

    @Override
    public void loadNativeFeedAd(DirichletAdRequest request, NativeFeedAdListener listener) {
        // Feed loads pass the whole list to the media, not only its first ad.
        load(AdType.NativeFeedAd, request, activity, answer(listener::onNativeFeedAdLoad, listener::onError));
    }

    @Override
    public void loadExpressFeedAd(DirichletAdRequest request, ExpressFeedAdListener listener) {
        load(AdType.ExpressFeedAd, request, activity, answer(listener::onExpressFeedAdLoad, listener::onError));
    }

    /** A load listener that hands the loaded ads, or the error, to the media's listener. */
    private static <T> IAdIpc.IAdLoadListener<T> answer(Consumer<List<T>> loaded, BiConsumer<Integer, String> failed) {
        return new IAdIpc.IAdLoadListener<T>() {
            @Override
            public void onLoadSuccess(List<T> ads) {
                loaded.accept(ads);
            }

            @Override
            public void onLoadFail(int code, String message) {
                failed.accept(code, message);
            }
        };
    }

    private <T> void load(AdType type, DirichletAdRequest request, Activity activity, IAdIpc.IAdLoadListener<T> listener) {
        MediationConfigClient client = DirichletSdkImpl.getInstance().getClient();
        // Without an initialised client no config can be fetched, so the load fails at once with
        // the init error code.
        if (client == null) {
            listener.onLoadFail(Constants.SDK_INIT_ERROR_CODE, "DirichletSdk is not initialised");
            return;
        }
        // Each load fetches the space's code bits and starts a new Waterfall at bit 0. A config
        // failure reaches the listener with the load error code and the exception's message.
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
            // Reached at once for an empty list, or after the last bit fails. For example, with
            // two bits that both fail, next(2) ends the load with NO_FILL_CODE.
            if (index >= bits.size()) {
                listener.onLoadFail(NO_FILL_CODE, "无填充");
                return;
            }
            AdCodeBitConfig bit = bits.get(index);
            AdLoadRunnable<T> loader;
            try {
                // LOADERS.get returns null for an unmapped pair, and Class.forName then throws
                // NullPointerException, which is why that exception is caught. A class missing
                // from the build throws instead, and either way this bit is skipped.
                loader = (AdLoadRunnable<T>) Class.forName(LOADERS.get(bit.networkType + "/" + type)).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | LinkageError | NullPointerException e) {
                Log.w(TAG, "code bit " + index + ": no " + type + " loader of network " + bit.networkType + " in the build");
                next(index + 1);
                return;
            }
            // All four fields are set before run, which reads context, request and listener;
            // config also answers getAdNetworkType.
            loader.config = bit;
            loader.context = activity;
            loader.request = request;
            loader.listener = new IAdIpc.IAdLoadListener<T>() {
                // Only the first callback of this loader counts, checked under the listener's own
                // lock. A loader that calls back twice, or both ways, cannot advance the waterfall
                // twice or report after moving on.
                private boolean done;

                @Override
                public synchronized void onLoadSuccess(List<T> ads) {
                    if (done) return;
                    done = true;
                    // A null or empty success counts as no fill and moves on to the next bit.
                    if (ads == null || ads.isEmpty()) {
                        next(index + 1);
                        return;
                    }
                    for (T ad : ads) {
                        // Each inner ad is told which code bit filled it.
                        if (ad instanceof DirichletInnerAd) ((DirichletInnerAd) ad).setConfig(bit);
                    }
                    listener.onLoadSuccess(ads);
                }

                @Override
                public synchronized void onLoadFail(int code, String message) {
                    if (done) return;
                    done = true;
                    Log.d(TAG, "code bit " + index + " (" + bit.networkType + ") failed: " + code + " " + message);
                    // A failed bit is only logged; from here only the final no-fill reaches the
                    // media's listener.
                    next(index + 1);
                }
            };
            try {
                // A loader that throws while starting counts as a failed load, so the waterfall
                // still moves on. If it had already called back, done makes this failure a no-op.
                loader.run();
            } catch (RuntimeException e) {
                loader.listener.onLoadFail(Constants.SDK_AD_LOAD_ERROR_CODE, String.valueOf(e));
            }
        }
    }
}

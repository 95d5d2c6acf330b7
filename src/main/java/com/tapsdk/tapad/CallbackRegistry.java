package com.tapsdk.tapad;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Callbacks waiting for a Wi-Fi connection; DownloadTracker tells each once, then drops it. */
public final class CallbackRegistry {
    public interface WifiListener {
        void onWifiConnected();
    }

    private static final CallbackRegistry INSTANCE = new CallbackRegistry();
    public final CopyOnWriteArrayList<WeakReference<WifiListener>> callbacks = new CopyOnWriteArrayList<>();

    public static CallbackRegistry getInstance() {
        return INSTANCE;
    }

    /** The callbacks of the ad screens (interstitial, reward video), by the id their starter puts in the intent as "c_id". */
    public static final ConcurrentHashMap<Integer, Object> screenCallbacks = new ConcurrentHashMap<>();

    /** What the interstitial screen reports. */
    public interface InterstitialCallback {
        void onAdShow();

        void onAdValidShow();

        void onAdClose();

        void onAdClick();

        void onShowError(Throwable error);
    }

    /** What the reward video screen reports, in the order of the ad's life: the reward before the close. */
    public interface RewardVideoCallback {
        void onAdShow();

        void onAdValidShow();

        void onAdClick();

        void onVideoComplete();

        void onVideoError();

        void onSkippedVideo();

        void onRewardVerify(boolean verified, int amount, String name, int code, String message);

        void onAdClose();
    }
}

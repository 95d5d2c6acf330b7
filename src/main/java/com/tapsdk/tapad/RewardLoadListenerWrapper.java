package com.tapsdk.tapad;

/** Reports the load's result to its trace, then forwards it to the app's listener, which may be null. */
public final class RewardLoadListenerWrapper implements TapAdNative.RewardVideoAdListener {
    public final AdLoadTrace trace;
    public final TapAdNative.RewardVideoAdListener listener;

    public RewardLoadListenerWrapper(AdLoadTrace trace, TapAdNative.RewardVideoAdListener listener) {
        this.trace = trace;
        this.listener = listener;
    }

    @Override
    public void onError(int code, String message) {
        trace.reportError(code);
        if (listener != null) listener.onError(code, message);
    }

    @Override
    public void onRewardVideoAdLoad(TapRewardVideoAd ad) {
        trace.reportFilled(1);
        if (listener != null) listener.onRewardVideoAdLoad(ad);
    }

    @Override
    public void onRewardVideoCached(TapRewardVideoAd ad) {
        if (listener != null) listener.onRewardVideoCached(ad);
    }
}

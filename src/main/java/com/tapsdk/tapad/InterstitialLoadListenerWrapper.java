package com.tapsdk.tapad;

/** Reports the load's result to its trace, then forwards it to the app's listener, which may be null. */
public final class InterstitialLoadListenerWrapper implements TapAdNative.InterstitialAdListener {
    public final AdLoadTrace trace;
    public final TapAdNative.InterstitialAdListener listener;

    public InterstitialLoadListenerWrapper(AdLoadTrace trace, TapAdNative.InterstitialAdListener listener) {
        this.trace = trace;
        this.listener = listener;
    }

    @Override
    public void onError(int code, String message) {
        trace.reportError(code);
        if (listener != null) listener.onError(code, message);
    }

    @Override
    public void onInterstitialAdLoad(TapInterstitialAd ad) {
        trace.reportFilled(1);
        if (listener != null) listener.onInterstitialAdLoad(ad);
    }
}

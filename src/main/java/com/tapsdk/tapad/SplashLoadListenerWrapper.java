package com.tapsdk.tapad;

/** Reports the load's result to its trace, then forwards it to the app's listener, which may be null. */
public final class SplashLoadListenerWrapper implements TapAdNative.SplashAdListener {
    public final AdLoadTrace trace;
    public final TapAdNative.SplashAdListener listener;

    public SplashLoadListenerWrapper(AdLoadTrace trace, TapAdNative.SplashAdListener listener) {
        this.trace = trace;
        this.listener = listener;
    }

    @Override
    public void onError(int code, String message) {
        trace.reportError(code);
        if (listener != null) listener.onError(code, message);
    }

    @Override
    public void onSplashAdLoad(TapSplashAd ad) {
        trace.reportFilled(1);
        if (listener != null) listener.onSplashAdLoad(ad);
    }
}

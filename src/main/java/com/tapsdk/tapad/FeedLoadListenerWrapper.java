package com.tapsdk.tapad;

import java.util.List;

/** Reports the load's result to its trace, then forwards it to the app's listener, which may be null. */
public final class FeedLoadListenerWrapper implements TapAdNative.FeedAdListener {
    public final AdLoadTrace trace;
    public final TapAdNative.FeedAdListener listener;

    public FeedLoadListenerWrapper(AdLoadTrace trace, TapAdNative.FeedAdListener listener) {
        this.trace = trace;
        this.listener = listener;
    }

    @Override
    public void onError(int code, String message) {
        trace.reportError(code);
        if (listener != null) listener.onError(code, message);
    }

    @Override
    public void onFeedAdLoad(List<TapFeedAd> ads) {
        trace.reportFilled(ads == null ? 0 : ads.size());
        if (listener != null) listener.onFeedAdLoad(ads);
    }
}

/*
 * Bridges a TaskRunner feed-ad load to the feed listener: a successful list goes straight to
 * onFeedAdLoad, and any failure goes to AdErrorReporter with the request's space id under the
 * native feed ad type.
 */
package com.tapsdk.tapad;

import java.util.List;

public final class FeedAdLoadCallback implements TaskRunner.Callback<List<TapFeedAd>> {
    public final TapAdNative.FeedAdListener listener;
    public final AdRequest request;

    public FeedAdLoadCallback(FeedLoadListenerWrapper adLoadListenerWrapper, AdRequest request) {
        this.listener = adLoadListenerWrapper;
        this.request = request;
    }

    @Override
    public void onSuccess(List<TapFeedAd> result) {
        listener.onFeedAdLoad(result);
    }

    @Override
    public void onError(Exception cause) {
        AdErrorReporter.reportAdError(cause, listener, request.spaceId, AdType.NativeFeedAd);
    }
}

/*
 * Relays ad lifecycle events to a TapFeedAdView. Progress updates move the view's progress bar.
 * Show, error and close hide the bar, and so does a click that finds ad data. Such a click also
 * records an install event through the view's event tracker.
 */
package com.tapsdk.tapad;

import android.widget.ProgressBar;

import com.tapsdk.tapad.feed.TapFeedAdView;
import com.tapsdk.tapad.model.entities.AdInfo;

public final class FeedAdViewListenerImpl implements AdEvents.AdEventListener {
    public final TapFeedAdView feedAdView;

    public FeedAdViewListenerImpl(TapFeedAdView feedAdView) {
        this.feedAdView = feedAdView;
    }

    @Override
    public final void onProgressChanged(int percent) {
        // Values of 10 or less are ignored, so the bar only starts moving after that point; for
        // example 5 leaves it untouched and 40 sets it to 40.
        if (percent > 10) {
            ProgressBar progressBar = this.feedAdView.progressBar;
            if (progressBar != null) {
                progressBar.setProgress(percent);
            }
        }

    }

    @Override
    public final void onAdShow() {
        this.feedAdView.hideProgressBar();
    }

    @Override
    public final void onAdError() {
        this.feedAdView.hideProgressBar();
    }

    @Override
    public final void onAdClick() {
        TapFeedAd feedAd = this.feedAdView.feedAd;
        // With no feed ad or no ad info, a click does nothing at all, and the progress bar stays
        // visible.
        if (feedAd != null) {
            // The cast requires the view's ad to be a TapFeedAdImpl; any other implementation
            // would throw ClassCastException here.
            AdInfo adInfo = ((TapFeedAdImpl) feedAd).adInfo;
            if (adInfo != null) {
                this.feedAdView.hideProgressBar();
                this.feedAdView.eventTracker.track(new AdEvents.AdInstalledEvent(adInfo));
                return;
            }
        }

    }

    @Override
    public final void onAdClose() {
        this.feedAdView.hideProgressBar();
    }
}

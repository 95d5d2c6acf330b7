/*
 * Maps each download controller event onto the feed ad's downloadListener, read at every call so
 * one set after construction still gets events; while it is null the event is dropped.
 */
package com.tapsdk.tapad;

/** A feed ad's download controller events, passed on to the media's TapAppDownloadListener of that ad. */
public final class AppDownloadListenerAdapter implements InstallAdController.AdEventListener {
    public final TapFeedAdImpl feedAd;

    public AppDownloadListenerAdapter(TapFeedAdImpl feedAd) {
        this.feedAd = feedAd;
    }

    /**
     * A cancelled download puts the listener back to idle.
     */
    @Override
    public void onCancel() {
        if (feedAd.downloadListener != null) feedAd.downloadListener.onIdle();
    }

    /**
     * A prepared download is reported as paused, not as started.
     */
    @Override
    public void onPrepared() {
        if (feedAd.downloadListener != null) feedAd.downloadListener.onDownloadPause();
    }

    @Override
    public void onProgress(int progress) {
        if (feedAd.downloadListener != null) feedAd.downloadListener.onUpdateDownloadProgress(progress);
    }

    /**
     * Resuming is reported as a download start.
     */
    @Override
    public void onResume() {
        if (feedAd.downloadListener != null) feedAd.downloadListener.onDownloadStart();
    }

    @Override
    public void onComplete() {
        if (feedAd.downloadListener != null) feedAd.downloadListener.onDownloadComplete();
    }

    @Override
    public void onInstalled() {
        if (feedAd.downloadListener != null) feedAd.downloadListener.onInstalled();
    }

    /**
     * Failure maps to onDownloadError with no cause passed on.
     */
    @Override
    public void onFailed() {
        if (feedAd.downloadListener != null) feedAd.downloadListener.onDownloadError();
    }
}

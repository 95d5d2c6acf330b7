package com.tapsdk.tapad;

/** The APK download states an ad reports to the media (TapFeedAd.setDownloadListener). */
public interface TapAppDownloadListener {
    void onIdle();

    void onDownloadStart();

    void onUpdateDownloadProgress(int progress);

    void onDownloadPause();

    void onDownloadComplete();

    void onDownloadError();

    void onInstalled();
}

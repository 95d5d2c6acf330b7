package com.tapsdk.tapad;

import com.tapsdk.tapad.model.entities.AdInfo;

/**
 * The ad of a runtime download and what its start reports (DownloadManager.startDownload): the ad's
 * download-start monitor URLs, pinged once when the download starts.
 */
public final class AdTrackingInfo {
    public final AdInfo adInfo;
    public final Callback callback;

    public AdTrackingInfo(AdInfo adInfo, Callback callback) {
        this.adInfo = adInfo;
        this.callback = callback;
    }

    public static class Callback {
        public final AdInfo adInfo;
        private boolean started;

        public Callback(AdInfo adInfo) {
            this.adInfo = adInfo;
        }

        public synchronized void onDownloadStarted() {
            if (started || adInfo == null) return;
            started = true;
            InteractionTracker.trackAll(adInfo.downloadStartMonitorUrls, null, adInfo.downloadStartMonitorHeaders);
        }
    }
}

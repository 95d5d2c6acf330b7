package com.tapsdk.tapad;

/** Links an AdDownloadManager to the InstallAdController that owns it, for progress and state. */
public final class AppDownloadHelper {
    public static final class DownloadCallbackAdapter implements AdDownloadManager.DownloadCallback {
        public final InstallAdController outer;

        public DownloadCallbackAdapter(InstallAdController outer) {
            this.outer = outer;
        }
    }
}

package com.tapsdk.tapad;

import java.io.File;

/** What the web-download sheet hears of its download, on the main thread; each step does nothing unless overridden. */
public abstract class DownloadCallback {
    public void onStart() { }

    public void onProgress(int percent) { }

    public void onComplete(File file) { }

    public void onPause() { }

    public void onCancel() { }

    public void onError() { }
}

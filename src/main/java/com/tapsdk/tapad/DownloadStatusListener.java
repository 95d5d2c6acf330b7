/*
 * Updates one BrowserBridge's bar from SdkEvents, acting only on events for the bridge's
 * downloadId while it is not destroyed. Progress sets the bar and size text, a paused or failed
 * event sets bridge state and the state icon, and completion passes the file on to install
 * scheduling or to openFile.
 */
package com.tapsdk.tapad;

import java.io.File;

/**
 * Drives a BrowserBridge's bar from its download's events (on the main thread): progress; done
 * (bar state 5, hidden shortly, then install or open); paused (3); failed (4, error text and icon).
 */
public final class DownloadStatusListener implements SdkEventBus.Listener {
    public final BrowserBridge bridge;

    public DownloadStatusListener(BrowserBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void onEvent(SdkEvent event) {
        BrowserBridge b = bridge;
        // The bus delivers every download's events, so the id check keeps other downloads off this
        // bar.
        if (b.destroyed || event.downloadId != b.downloadId) return;
        if (event.state == 2) {
            // progress is a 0..1 fraction, so 0.42 becomes 42 on the bar.
            if (b.progressBar != null) b.progressBar.setProgress((int) (event.progress * 100));
            if (b.fileSizeText != null) b.fileSizeText.setText(BrowserBridge.formatBytes(event.totalBytes));
        } else if (event.state == 6) {
            // SdkEvent state 6 (done) maps to bridge state 5, because the two numberings differ.
            b.state = 5;
            if (b.progressBar != null) b.progressBar.setProgress(100);
            b.hideBarDelayed(event.downloadId);
            File file = new File(event.filePath);
            // Only tasks whose MIME type or .apk name marks them as APKs are scheduled for
            // install; any other file is opened.
            if (b.downloadTask != null && b.downloadTask.isApkTask()) b.scheduleInstall(file);
            else b.openFile(file);
        } else if (event.state == 3) {
            b.state = 3;
            if (b.fileSizeText != null) b.fileSizeText.setText(b.context.getString(R.string.tapad_dirichlet_download_paused));
            if (b.stateIcon != null) b.stateIcon.setImageResource(R.drawable.tapad_webview_downloading_pause_icon);
        } else if (event.state == 7) {
            // SdkEvent state 7 (failed) becomes bridge state 4, and the paused icon is reused for
            // the error.
            b.state = 4;
            if (b.fileSizeText != null) b.fileSizeText.setText(b.context.getString(R.string.tapad_dirichlet_download_error));
            if (b.stateIcon != null) b.stateIcon.setImageResource(R.drawable.tapad_webview_downloading_pause_icon);
        }
    }
}

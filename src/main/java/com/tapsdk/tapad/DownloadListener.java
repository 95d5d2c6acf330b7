package com.tapsdk.tapad;

/**
 * Drives an ApkDownloadController's timers from its download's results: once started, the
 * connect timeout is dropped and the stall check runs; progress resets the stall count; the end
 * of the download stops the checks.
 */
public final class DownloadListener implements EventBus.Listener {
    public final ApkDownloadController controller;

    public DownloadListener(ApkDownloadController controller) {
        this.controller = controller;
    }

    @Override
    public void onDownloadResult(DownloadResult result) {
        ApkDownloadController c = controller;
        switch (DownloadStateChecker.ordinal(result.code)) {
            case 0:
                if (c.connectTimeoutRunnable != null) AsyncUtils.mainHandler.removeCallbacks(c.connectTimeoutRunnable);
                if (!c.isTimerStarted) {
                    c.isTimerStarted = true;
                    c.scheduleTimeoutCheck();
                }
                break;
            case 1:
                c.retryCount = 0;
                c.extendedTimeout = true;
                break;
            case 5:
                c.isDownloadComplete = true;
                if (c.connectTimeoutRunnable != null) AsyncUtils.mainHandler.removeCallbacks(c.connectTimeoutRunnable);
                c.resetState();
                break;
            case 7:
            case 8:
                c.resetState();
                break;
            default:
                break;
        }
    }
}

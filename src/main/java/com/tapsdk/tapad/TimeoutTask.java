package com.tapsdk.tapad;

/** Runs 3 s after a BrowserBridge opened the installer: clears its pending timeout and, once the package is installed, hides the bar. */
public final class TimeoutTask implements Runnable {
    public final BrowserBridge bridge;
    public final String packageName;

    public TimeoutTask(BrowserBridge bridge, String packageName) {
        this.bridge = bridge;
        this.packageName = packageName;
    }

    @Override
    public void run() {
        if (bridge.timeoutTask == this) bridge.timeoutTask = null;
        if (!bridge.destroyed && PackageChecker.isInstalled(bridge.context, packageName)) {
            bridge.state = 1;
            if (bridge.bottomBar != null) bridge.bottomBar.setVisibility(android.view.View.GONE);
        }
    }
}

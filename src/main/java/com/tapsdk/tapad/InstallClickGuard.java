package com.tapsdk.tapad;

/** The last install/open click (ms); a second one within 500 ms is ignored. */
public final class InstallClickGuard {
    public static volatile long lastClickTime;

    public static synchronized boolean shouldHandle(long now) {
        if (now - lastClickTime <= 500L) return false;
        lastClickTime = now;
        return true;
    }
}

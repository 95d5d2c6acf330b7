package com.tapsdk.tapad;

/** Drops a click that comes within INTERVAL_MS of the last one let through. */
public final class ClickThrottle {
    static final long INTERVAL_MS = 500L;
    public long lastClickTime;

    public boolean tryClick() {
        long now = Clock.now();
        if (now - lastClickTime < INTERVAL_MS) return false;
        lastClickTime = now;
        return true;
    }
}

package com.tapsdk.tapad;

/** Told by the telemetry sender when a batch went out, so the tracker can send what it held back. */
public final class TrackerEventCallback {
    public final AdTracker tracker;

    public TrackerEventCallback(AdTracker tracker) {
        this.tracker = tracker;
    }

    public void onFlushed(boolean ok) {
        if (ok) {
            tracker.flushPending();
        }
    }
}

package com.tapsdk.tapad;

import java.util.HashMap;

/** Sends what a recorder noted (e.g. the first read of a dynamic parameter) as a tracker event. */
public final class TrackerCallback {
    public final AdTracker tracker;

    public TrackerCallback(AdTracker tracker) {
        this.tracker = tracker;
    }

    public void onRecord(String event, String key) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("param_key", key);
        tracker.trackEvent(event, params);
    }
}

package com.tapsdk.tapad.group.tracking;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/** The tracking sink of the mediation layer: each status event is written to the log with its properties. */
public class TrackingManager {
    private static final TrackingManager INSTANCE = new TrackingManager();

    public static TrackingManager getInstance() {
        return INSTANCE;
    }

    public void reportStatusEvent(SdkStatusEvent event, Map<String, Object> properties) {
        Map<String, Object> record = new HashMap<>(properties == null ? new HashMap<>() : properties);
        record.put("event_type", event.eventName);
        Log.d("DirichletTracking", String.valueOf(record));
    }
}

package com.tapsdk.tapad.group.tracking;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The tracking sink: status events are logged and the latest {@link #MAX_EVENTS} kept in memory,
 * oldest dropped first, until {@link #drain()} takes them.
 */
public class TrackingManager {
    private static final TrackingManager INSTANCE = new TrackingManager();
    static final int MAX_EVENTS = 200;
    private final Deque<Map<String, Object>> events = new ArrayDeque<>();

    public static TrackingManager getInstance() {
        return INSTANCE;
    }

    public void reportStatusEvent(SdkStatusEvent event, Map<String, Object> properties) {
        Map<String, Object> record = new HashMap<>(properties == null ? new HashMap<>() : properties);
        record.put("event_type", event.eventName);
        Log.d("DirichletTracking", String.valueOf(record));
        synchronized (events) {
            if (events.size() == MAX_EVENTS) {
                events.removeFirst();
            }
            events.addLast(record);
        }
    }

    public List<Map<String, Object>> drain() {
        synchronized (events) {
            List<Map<String, Object>> out = new ArrayList<>(events);
            events.clear();
            return out;
        }
    }
}

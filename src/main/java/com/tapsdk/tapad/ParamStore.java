package com.tapsdk.tapad;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** What AdTracker remembers about parameters: readRecorder reports each dynamic parameter's first read once. */
public final class ParamStore {
    public static final class ReadRecorder {
        private final Set<String> seen = ConcurrentHashMap.newKeySet();

        public void record(String key, String event, TrackerCallback callback) {
            if (key != null && seen.add(key) && callback != null) callback.onRecord(event, key);
        }
    }

    public final ReadRecorder readRecorder = new ReadRecorder();
}

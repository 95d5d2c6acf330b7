package com.tapsdk.tapad;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the parameter map of one telemetry event. The timestamp is set when the builder is made;
 * null values are left out.
 */
public class EventBuilder {
    public final HashMap<String, Object> params = new HashMap<>();

    public EventBuilder() {
        params.put("timestamp", System.currentTimeMillis());
    }

    public EventBuilder put(String key, Object value) {
        if (key != null && value != null) params.put(key, value);
        return this;
    }

    public EventBuilder param(String key, Object value) {
        return put(key, value);
    }

    public EventBuilder putAll(Map<String, ?> values) {
        if (values != null) {
            for (Map.Entry<String, ?> e : values.entrySet()) put(e.getKey(), e.getValue());
        }
        return this;
    }

    public EventBuilder requestId(String requestId) {
        return setRequestId(requestId);
    }

    public EventBuilder trackId(String trackId) {
        return setTrackId(trackId);
    }

    public EventBuilder setRequestId(String requestId) {
        return put("request_id", requestId);
    }

    public EventBuilder setTrackId(String trackId) {
        return put("track_id", trackId);
    }

    public EventBuilder putAdInfo(AdType adType) {
        return put("ad_type", adType == null ? null : adType.name());
    }

    /** The caller's own parameters, kept apart under "custom_params". */
    @SuppressWarnings("unchecked")
    public <B extends EventBuilder> B customParams(Map<String, ?> custom) {
        if (custom != null && !custom.isEmpty()) params.put("custom_params", new HashMap<>(custom));
        return (B) this;
    }

    /** Whether every key is present; a missing key is allowed (the event still goes out). */
    public boolean requireKeys(String... keys) {
        for (String key : keys) {
            if (!params.containsKey(key)) return false;
        }
        return true;
    }

    public HashMap toMap() {
        return new HashMap<>(params);
    }

    public HashMap build() {
        return toMap();
    }
}

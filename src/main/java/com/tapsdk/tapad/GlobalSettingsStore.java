package com.tapsdk.tapad;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/** The media global settings put before or after init; TapAdImpl copies them into its config. */
public final class GlobalSettingsStore {
    private final Map<String, String> settings = new HashMap<>();

    /** False for a null or blank key and for a value already held (nothing to reapply). */
    public synchronized boolean put(String key, String value) {
        if (key == null || key.trim().isEmpty()) return false;
        String old = value == null ? settings.remove(key) : settings.put(key, value);
        return value == null ? old != null : !value.equals(old);
    }

    public synchronized Map<String, String> snapshot() {
        return new HashMap<>(settings);
    }

    /** The media's data JSON with the settings under "media_global_settings"; data as given when there are none or it is not JSON. */
    public synchronized String mergeData(String data) {
        if (settings.isEmpty()) return data;
        try {
            JSONObject json = data == null || data.trim().isEmpty() ? new JSONObject() : new JSONObject(data);
            json.put("media_global_settings", new JSONObject(settings));
            return json.toString();
        } catch (Exception e) {
            return data;
        }
    }
}

package com.tapsdk.tapad;

import org.json.JSONArray;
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

    /**
     * The media's data (a JSON array of {"name", "value"}) with each setting as an entry of its own,
     * replacing one of the same name; data as given when there are no settings or it is not such
     * an array.
     */
    public synchronized String mergeData(String data) {
        if (settings.isEmpty()) return data;
        try {
            JSONArray in = data == null || data.trim().isEmpty() ? new JSONArray() : new JSONArray(data);
            JSONArray out = new JSONArray();
            for (int i = 0; i < in.length(); i++) {
                JSONObject entry = in.getJSONObject(i);
                if (!settings.containsKey(entry.optString("name"))) out.put(entry);
            }
            for (Map.Entry<String, String> e : settings.entrySet()) {
                out.put(new JSONObject().put("name", e.getKey()).put("value", e.getValue()));
            }
            return out.toString();
        } catch (Exception e) {
            return data;
        }
    }
}

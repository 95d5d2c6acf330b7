package com.tapsdk.tapad;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reads the media's data (a JSON array of {"name", "value"}). */
public final class ConfigUtils {
    /** The personalised-ads setting ("personal_ads_type"): "0" off; "1" when absent or unreadable. */
    public static String getConfigValue(String data) {
        if (data == null || data.trim().isEmpty()) return "1";
        try {
            JSONArray array = new JSONArray(data);
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.optJSONObject(i);
                if (entry != null && "personal_ads_type".equals(entry.optString("name"))) return entry.optString("value", "1");
            }
        } catch (Exception ignored) {
        }
        return "1";
    }
}

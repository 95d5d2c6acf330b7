package com.tapsdk.tapad;

import org.json.JSONObject;

/** Reads an OAID from a provider's answer: plain text or JSON with "oaid"; blank or all-zero ids read as "". */
public final class OaidResponseParser {
    public static String parse(String raw) {
        if (raw == null) return "";
        String text = raw.trim();
        if (text.startsWith("{")) {
            try {
                text = new JSONObject(text).optString("oaid", "");
            } catch (Exception e) {
                return "";
            }
        }
        return normalize(text);
    }

    public static String normalize(String id) {
        if (id == null) return "";
        String t = id.trim();
        return t.replaceAll("[0\\-]", "").isEmpty() ? "" : t;
    }
}

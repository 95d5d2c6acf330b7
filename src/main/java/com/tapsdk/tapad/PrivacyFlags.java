package com.tapsdk.tapad;

import org.json.JSONObject;

/**
 * The privacy parameter (JSON): "restricted" (1: telemetry carries no device ids) and
 * "phone_state" (0: no phone-state ids). Absent or unreadable text leaves both defaults.
 */
public final class PrivacyFlags {
    public final boolean restricted;
    public final boolean phoneStateAllowed;

    public PrivacyFlags(boolean restricted, boolean phoneStateAllowed) {
        this.restricted = restricted;
        this.phoneStateAllowed = phoneStateAllowed;
    }

    public static PrivacyFlags parse(String text) {
        if (text == null || text.trim().isEmpty()) return new PrivacyFlags(false, true);
        try {
            JSONObject json = new JSONObject(text);
            return new PrivacyFlags(json.optInt("restricted", 0) == 1, json.optInt("phone_state", 1) == 1);
        } catch (Exception e) {
            return new PrivacyFlags(false, true);
        }
    }
}

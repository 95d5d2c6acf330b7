package com.taptap.sdk.core;

import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the TapTap SDK's event tracking: keeps the events in memory and logs them. */
public class TapTapEvent {
    /** Each logged event as "name {properties}". */
    public static final List<String> events = new ArrayList<>();
    public static String userId;

    public static void logEvent(String name, JSONObject properties) {
        events.add(name + " " + properties);
        Log.d("TapTapEvent", "logEvent " + name + " " + properties);
    }

    public static void setUserId(String id, JSONObject properties) {
        userId = id;
    }
}

package com.tapsdk.tapad;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Builds the SDK's own ("adn") telemetry events: ad events ("shown", "click", ...) and the
 * experiment grouping event, each with an event id, its product and a timestamp.
 */
public final class AdnEventFactory {
    /** Adds product, media id and device id where the event has none, and an event id. */
    public static void fillBaseParams(String product, String mediaId, String deviceId, Map params) {
        params.putIfAbsent("product", product);
        params.putIfAbsent("media_id", mediaId);
        if (deviceId != null && !deviceId.isEmpty()) params.putIfAbsent("device_id", deviceId);
        params.putIfAbsent("event_id", UUID.randomUUID().toString());
    }

    public static boolean isValidEvent(Map params) {
        return notEmpty(params.get("event_id")) && notEmpty(params.get("product")) && params.get("timestamp") != null;
    }

    public static boolean isValidAdnEvent(Map params) {
        return isValidEvent(params) && notEmpty(params.get("type"));
    }

    /** One id per assignment (unit value at a request time): experiments sharing it are sent in one grouping event. */
    public static String buildTraceId(ExperimentKey key, String requestTime, String unitValue) {
        return HashUtils.md5(key.product + "\u001F" + key.assignmentUnit + "\u001F" + unitValue + "\u001F" + requestTime);
    }

    public static HashMap buildGroupingEvent(List<ExperimentKey> keys, String requestTime, String requestId, String adnUrl,
                                             String product, long now) {
        HashMap<String, Object> event = new HashMap<>();
        event.put("event_id", UUID.randomUUID().toString());
        event.put("product", product);
        event.put("type", "grouping");
        event.put("request_time", requestTime);
        event.put("request_id", requestId);
        if (adnUrl != null && !adnUrl.isEmpty()) event.put("adn_url", adnUrl);
        event.put("timestamp", now);
        JSONArray experiments = new JSONArray();
        for (ExperimentKey key : keys) {
            try {
                experiments.put(new JSONObject().put("experiment_id", key.experimentId).put("vid", key.vid)
                        .put("assignment_unit", key.assignmentUnit).put("feature_key", key.requestId));
            } catch (Exception ignored) {
            }
        }
        event.put("experiments", experiments.toString());
        return event;
    }

    /** The ad event of the given type with the params copied in; empty when there is no type. */
    public static HashMap buildAdnEvent(Map params, String product, String type, long now) {
        HashMap<String, Object> event = new HashMap<>();
        if (type == null || type.isEmpty()) return event;
        for (Object k : params.keySet()) {
            Object v = params.get(k);
            if (k != null && v != null) event.put(String.valueOf(k), v);
        }
        event.put("event_id", UUID.randomUUID().toString());
        event.put("product", product);
        event.put("type", type);
        event.put("timestamp", now);
        return event;
    }

    private static boolean notEmpty(Object v) {
        return v != null && !String.valueOf(v).isEmpty();
    }
}

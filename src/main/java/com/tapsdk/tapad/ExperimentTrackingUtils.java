/*
 * Builds and validates the maps sent as experiment tracking events: assignment events for an
 * experiment key, exposure events, and outcome events tied to ad requests. Inputs are trimmed and
 * blank-checked first, and a failed check yields an empty map or false rather than an exception.
 * Ids come from sha256Hex over a fixed domain tag plus the identifying fields, so equal inputs
 * always give equal ids. JSON string arrays are normalized to a sorted, duplicate-free form so
 * that equal sets hash alike.
 */
package com.tapsdk.tapad;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public final class ExperimentTrackingUtils {

    /**
     * Returns "" unless the value is a String that parses as a JSON array of 1 to 32 strings, each
     * non-blank, at most 512 characters and distinct after trimming, and whose sorted form fits in
     * 2048 UTF-8 bytes. For example, [" b","a"] becomes ["a","b"], while ["a"," a"] is rejected as
     * a duplicate.
     */
    public static String sanitizeJsonStringArray(Object value) {
        if (!(value instanceof String)) {
            return "";
        }

        try {
            JSONArray array = new JSONArray((String) value);
            if (array.length() == 0 || array.length() > 32) {
                return "";
            }

            ArrayList items = new ArrayList();
            for (int i = 0; i < array.length(); i++) {
                Object element = array.opt(i);
                if (!(element instanceof String)) {
                    return "";
                }

                String item = trimToEmpty((String) element);
                if (item.isEmpty() || item.length() > 512 || items.contains(item)) {
                    return "";
                }

                items.add(item);
            }

            Collections.sort(items);
            JSONArray sortedArray = new JSONArray();
            Iterator it = items.iterator();
            while (it.hasNext()) {
                sortedArray.put((String) it.next());
            }

            String json = sortedArray.toString();
            return json.getBytes(StandardCharsets.UTF_8).length <= 2048 ? json : "";
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean hasText(Object value) {
        return value != null && !String.valueOf(value).trim().isEmpty();
    }

    public static String trimToEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Requires os_type exactly "android", a non-blank product, a media_id that parses as a
     * positive long after trimming, and both the adn_did and request_id keys. The value that must
     * be non-blank is request_id when assignment_unit is "request_id", and adn_did otherwise. A
     * missing os_type reads as the text "null" and fails.
     */
    public static boolean isValidAdRequestParams(Map<String, Object> params) {
        if (params == null || !"android".equals(String.valueOf(params.get("os_type"))) || !hasText(params.get("product"))) {
            return false;
        }

        Object mediaId = params.get("media_id");
        if (!hasText(mediaId)) {
            return false;
        }

        try {
            // A media_id of " 12 " passes, "0" fails, and "abc" throws NumberFormatException,
            // which is caught below as false.
            if (Long.parseLong(String.valueOf(mediaId).trim()) <= 0) {
                return false;
            }

            return params.containsKey("adn_did") && params.containsKey("request_id") && hasText("request_id".equals(String.valueOf(params.get("assignment_unit"))) ? params.get("request_id") : params.get("adn_did"));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Returns only the first 16 digest bytes as 32 lowercase hex characters. Because of the length
     * prefix, parts "a","bc" feed 0,0,0,1,a,0,0,0,2,b,c, while "ab","c" feed
     * 0,0,0,2,a,b,0,0,0,1,c. A null array or part also ends in IllegalStateException.
     */
    public static String sha256Hex(String[] parts) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            for (String part : parts) {
                byte[] bytes = part.getBytes(StandardCharsets.UTF_8);
                int length = bytes.length;
                // length prefix (big-endian) keeps part boundaries unambiguous
                messageDigest.update((byte) ((length >>> 24) & 255));
                messageDigest.update((byte) ((length >>> 16) & 255));
                messageDigest.update((byte) ((length >>> 8) & 255));
                messageDigest.update((byte) (length & 255));
                messageDigest.update(bytes);
            }

            byte[] digest = messageDigest.digest();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 16; i++) {
                sb.append(String.format("%02x", Integer.valueOf(digest[i] & 255)));
            }

            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    /**
     * Always overwrites os_type, event_source and the trimmed product, but keeps a non-blank
     * media_id or adn_did already present. A blank media_id is replaced only by a non-blank
     * argument, whereas a blank adn_did is replaced even by "". request_id becomes "" when absent
     * or null, which lets the containsKey check in isValidAdRequestParams pass.
     */
    public static void fillCommonParams(String product, String mediaId, String adnDid, Map<String, Object> params) {
        if (params == null) {
            return;
        }

        params.put("os_type", "android");
        params.put("event_source", "client_countly");
        params.put("product", trimToEmpty(product));

        String trimmedMediaId = trimToEmpty(mediaId);
        if (!hasText(params.get("media_id")) && !trimmedMediaId.isEmpty()) {
            params.put("media_id", trimmedMediaId);
        }

        String trimmedAdnDid = trimToEmpty(adnDid);
        if (!hasText(params.get("adn_did"))) {
            params.put("adn_did", trimmedAdnDid);
        }

        if (!params.containsKey("request_id") || params.get("request_id") == null) {
            params.put("request_id", "");
        }
    }

    /**
     * Non-string values such as a Long 0 are taken as they are, strings are stored untrimmed, and
     * the target is left unchanged when no key qualifies.
     */
    public static void copyFirstNonBlank(HashMap<String, Object> target, String targetKey, HashMap<String, Object> source, String... sourceKeys) {
        for (String sourceKey : sourceKeys) {
            Object value = source.get(sourceKey);
            if (value != null && (!(value instanceof String) || !trimToEmpty((String) value).isEmpty())) {
                target.put(targetKey, value);
                return;
            }
        }
    }

    /**
     * Returns an empty map when keys is null or empty, when the first key is null or its product
     * differs from the trimmed product, when the assignment key is blank, or when any key is null
     * or not equalsWithoutRequest to the first. The assignment key is the trimmed requestId for a
     * "request_id" unit and the trimmed adnDid otherwise.
     */
    public static HashMap<String, Object> buildAssignmentEvent(List<ExperimentKey> keys, String mediaId, String adnDid, String requestId, String product, long eventTimeMs) {
        HashMap<String, Object> event = new HashMap<>();
        if (keys == null || keys.isEmpty()) {
            return event;
        }

        ExperimentKey experimentKey = keys.get(0);
        if (experimentKey == null || !experimentKey.product.equals(trimToEmpty(product))) {
            return event;
        }

        String assignmentKey = "request_id".equals(experimentKey.assignmentUnit) ? trimToEmpty(requestId) : trimToEmpty(adnDid);
        if (assignmentKey.isEmpty()) {
            return event;
        }

        ArrayList featureKeys = new ArrayList();
        // Distinct requestIds become the feature keys: requestIds "f2", "f1", "f2" give
        // feature_keys ["f1","f2"] and feature_key "f1".
        for (ExperimentKey otherKey : keys) {
            if (otherKey == null || !otherKey.equalsWithoutRequest(experimentKey)) {
                return new HashMap<>();
            }

            if (!featureKeys.contains(otherKey.requestId)) {
                featureKeys.add(otherKey.requestId);
            }
        }

        Collections.sort(featureKeys);
        JSONArray featureKeysArray = new JSONArray();
        Iterator it = featureKeys.iterator();
        while (it.hasNext()) {
            featureKeysArray.put((String) it.next());
        }

        String assignmentId = buildAssignmentId(experimentKey, mediaId, assignmentKey);
        event.put("event_id", assignmentId);
        event.put("assignment_id", assignmentId);
        event.put("experiment_id", experimentKey.experimentId);
        event.put("vid", experimentKey.vid);
        event.put("feature_key", featureKeys.get(0));
        event.put("feature_keys", featureKeysArray.toString());
        event.put("assignment_unit", experimentKey.assignmentUnit);
        event.put("assignment_key", assignmentKey);
        event.put("event_time_ms", Long.valueOf(eventTimeMs));
        event.put("media_id", trimToEmpty(mediaId));
        event.put("product", experimentKey.product);
        if (!trimToEmpty(adnDid).isEmpty()) {
            event.put("adn_did", trimToEmpty(adnDid));
        }

        if ("request_id".equals(experimentKey.assignmentUnit)) {
            event.put("request_id", assignmentKey);
        }

        return event;
    }

    /**
     * Returns an empty map unless both eventId and exposurePoint are non-blank; feature_key comes
     * from the key's requestId.
     */
    public static HashMap<String, Object> buildExposureEvent(ExperimentKey experimentKey, String eventId, long eventTimeMs, String exposurePoint) {
        HashMap<String, Object> event = new HashMap<>();
        if (!trimToEmpty(eventId).isEmpty() && !trimToEmpty(exposurePoint).isEmpty()) {
            event.put("event_id", trimToEmpty(eventId));
            event.put("experiment_id", experimentKey.experimentId);
            event.put("vid", experimentKey.vid);
            event.put("feature_key", experimentKey.requestId);
            event.put("assignment_unit", experimentKey.assignmentUnit);
            event.put("exposure_point", trimToEmpty(exposurePoint));
            event.put("event_time_ms", Long.valueOf(eventTimeMs));
        }

        return event;
    }

    /**
     * Beyond isValidAdRequestParams, this requires an event_id starting with "out_v1_", a
     * non-blank request_id and adn_did, vids accepted by sanitizeJsonStringArray, and one of five
     * outcome types. A load_result also needs result "filled", "no_fill" or "error", and here
     * result is compared as stored, not trimmed.
     */
    public static boolean isValidOutcomeEvent(Map<String, Object> event) {
        if (event == null || !isValidAdRequestParams(event) || !hasText(event.get("event_id")) || !String.valueOf(event.get("event_id")).startsWith("out_v1_") || !hasText(event.get("request_id")) || !hasText(event.get("adn_did")) || sanitizeJsonStringArray(event.get("vids")).isEmpty()) {
            return false;
        }

        String outcomeType = trimToEmpty(String.valueOf(event.get("outcome_type")));
        if ("request".equals(outcomeType) || "load_result".equals(outcomeType) || "shown".equals(outcomeType) || "valid_exposure".equals(outcomeType) || "click".equals(outcomeType)) {
            return !"load_result".equals(outcomeType) || "filled".equals(String.valueOf(event.get("result"))) || "no_fill".equals(String.valueOf(event.get("result"))) || "error".equals(String.valueOf(event.get("result")));
        }

        return false;
    }

    /**
     * params must be non-null. Returns an empty map for an unknown type, a product other than
     * "adn" or "mediation", a media_id that is not a positive long, a blank adn_did or request id,
     * rejected vids, or a load_result whose trimmed result is not filled, no_fill or error.
     */
    public static HashMap<String, Object> buildOutcomeEvent(HashMap<String, Object> params, String product, String outcomeType, long eventTimeMs) {
        HashMap<String, Object> event = new HashMap<>();
        String trimmedType = trimToEmpty(outcomeType);
        if (!"request".equals(trimmedType) && !"load_result".equals(trimmedType) && !"shown".equals(trimmedType) && !"valid_exposure".equals(trimmedType) && !"click".equals(trimmedType)) {
            return event;
        }

        String trimmedProduct = trimToEmpty(product);
        String mediaId;
        if (params.containsKey("media_id")) {
            Object value = params.get("media_id");
            mediaId = value == null ? "" : trimToEmpty(String.valueOf(value));
        } else {
            mediaId = trimToEmpty("");
        }
        String adnDid;
        if (params.containsKey("adn_did")) {
            Object value = params.get("adn_did");
            adnDid = value == null ? "" : trimToEmpty(String.valueOf(value));
        } else {
            adnDid = trimToEmpty("");
        }
        String requestId = "";
        // request_id wins, and ad_request_id is used only when request_id is missing or blank; the
        // track id loop below works the same way with track_id and ad_track_id.
        for (String key : new String[]{"request_id", "ad_request_id"}) {
            Object value = params.get(key);
            if (value != null) {
                String candidate = trimToEmpty(String.valueOf(value));
                if (!candidate.isEmpty()) {
                    requestId = candidate;
                    break;
                }
            }
        }
        String trackId = "";
        for (String key : new String[]{"track_id", "ad_track_id"}) {
            Object value = params.get(key);
            if (value != null) {
                String candidate = trimToEmpty(String.valueOf(value));
                if (!candidate.isEmpty()) {
                    trackId = candidate;
                    break;
                }
            }
        }
        String vids = sanitizeJsonStringArray(params.get("vids"));
        if ((!"adn".equals(trimmedProduct) && !"mediation".equals(trimmedProduct)) || !hasText(mediaId)) {
            return event;
        }

        try {
            if (Long.parseLong(String.valueOf(mediaId).trim()) <= 0 || adnDid.isEmpty() || requestId.isEmpty() || vids.isEmpty()) {
                return event;
            }

            String type = trimToEmpty(outcomeType);
            Object resultValue = params.get("result");
            String result = resultValue == null ? "" : trimToEmpty(String.valueOf(resultValue));
            boolean isLoadResult = "load_result".equals(type);

            if (isLoadResult && !"filled".equals(result) && !"no_fill".equals(result) && !"error".equals(result)) {
                return event;
            }

            // Resending the same outcome yields the same "out_v1_" id, while a different track id
            // changes it; a missing track id hashes as an empty part.
            String eventHash = sha256Hex(new String[]{"dirichlet.outcome.v1", trimToEmpty(trimmedProduct), trimToEmpty(mediaId), trimToEmpty(adnDid), trimToEmpty(requestId), trimToEmpty(trackId), trimToEmpty(vids), trimToEmpty(type)});
            event.put("event_id", "out_v1_" + eventHash);
            event.put("event_time_ms", Long.valueOf(eventTimeMs));
            event.put("product", trimmedProduct);
            event.put("media_id", mediaId);
            event.put("adn_did", adnDid);
            event.put("request_id", requestId);
            event.put("vids", vids);
            event.put("outcome_type", type);
            if (!trackId.isEmpty()) {
                event.put("track_id", trackId);
            }

            // These fall back to ad_space_id and ad_space_type; load latency below falls back to
            // delay, and each field is omitted when no source key holds a usable value.
            copyFirstNonBlank(event, "space_id", params, "space_id", "ad_space_id");
            copyFirstNonBlank(event, "ad_type", params, "ad_type", "ad_space_type");
            if (!isLoadResult) {
                return event;
            }

            event.put("result", result);
            copyFirstNonBlank(event, "error_code", params, "error_code");
            copyFirstNonBlank(event, "load_latency_ms", params, "load_latency_ms", "delay");
            return event;
        } catch (NumberFormatException e) {
            return event;
        }
    }

    /**
     * Yields "asg_v1_" followed by 32 hex characters, so the same vid, media id, unit and key
     * always give the same assignment id.
     */
    public static String buildAssignmentId(ExperimentKey experimentKey, String mediaId, String assignmentKey) {
        return "asg_v1_" + sha256Hex(new String[]{"dirichlet.assignment.v1", experimentKey.vid, trimToEmpty(mediaId), experimentKey.assignmentUnit, trimToEmpty(assignmentKey)});
    }
}

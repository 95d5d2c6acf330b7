/*
 * Identifies one experiment assignment by experiment id, vid, assignment unit, product and request
 * id, and is normally built from a JSON metadata object by parse. Two comparisons are offered:
 * full equality, which equals and hashCode also use, and a looser one that ignores the request id.
 * Each instance also carries a concurrent cache of Entry records, each holding a token, a creation
 * time and a hit count.
 */
package com.tapsdk.tapad;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public final class ExperimentKey {

    public final String experimentId;
    public final String vid;
    public final String assignmentUnit;
    public final String product;
    public final String requestId;


    /**
     * Instance field, so each key object has its own cache; the concurrent map allows access from
     * several threads.
     */
    public final ConcurrentHashMap<String, Entry> experimentCache = new ConcurrentHashMap<>();


    public String getVid() {
        return vid;
    }


    /**
     * Joins the fields in the order product, experiment id, request id, vid, unit, with the
     * control character U+001F between each, so that ordinary text fields cannot run into one
     * another. For example, adn, e1, r1, v1 and adn_did become those five values in that order,
     * separated by U+001F.
     */
    public String toKeyString() {
        return product + "\u001F" + experimentId + "\u001F" + requestId + "\u001F" + vid + "\u001F" + assignmentUnit;
    }


    /**
     * Matches the same assignment across different requests. The fields are dereferenced directly,
     * so this relies on the non-null fields that parse guarantees.
     */
    public boolean equalsWithoutRequest(ExperimentKey that) {
        if (that == null) return false;
        return experimentId.equals(that.experimentId) &&
                vid.equals(that.vid) &&
                assignmentUnit.equals(that.assignmentUnit) &&
                product.equals(that.product);
    }


    public boolean equalsIncludingRequest(ExperimentKey that) {
        if (that == null) return false;
        return experimentId.equals(that.experimentId) &&
                vid.equals(that.vid) &&
                assignmentUnit.equals(that.assignmentUnit) &&
                product.equals(that.product) &&
                requestId.equals(that.requestId);
    }

    /**
     * equals and hashCode both cover all five fields, which keeps them consistent when the key is
     * used in a map or set.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ExperimentKey)) return false;
        return equalsIncludingRequest((ExperimentKey) o);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(experimentId, vid, assignmentUnit, product, requestId);
    }

    public ExperimentKey(
            String experimentId,
            String vid,
            String assignmentUnit,
            String product,
            String requestId
    ) {
        this.experimentId = experimentId;
        this.vid = vid;
        this.assignmentUnit = assignmentUnit;
        this.product = product;
        this.requestId = requestId;
    }

    /**
     * Returns null unless every field passes. Values must be JSON strings that are non-empty and
     * have no leading or trailing whitespace; such strings are rejected, not trimmed. Length
     * limits are 256 for experiment_id and requestId, 512 for vid, and 32 for assignment_unit and
     * product. For example, an experiment_id of " e1" fails because trimming changes it.
     */
    public static ExperimentKey parse(JSONObject metaObj, String requestId) {
        Object expIdObj = metaObj.opt("experiment_id");
        String experimentIdStr = null;
        if (expIdObj instanceof String) {
            String v = (String) expIdObj;
            if (v != null) {
                String t = v.trim();
                if (v.equals(t) && !t.isEmpty() && t.length() <= 256) experimentIdStr = t;
            }
        }

        Object vidObj = metaObj.opt("vid");
        String vidStr = null;
        if (vidObj instanceof String) {
            String v = (String) vidObj;
            if (v != null) {
                String t = v.trim();
                if (v.equals(t) && !t.isEmpty() && t.length() <= 512) vidStr = t;
            }
        }

        Object unitObj = metaObj.opt("assignment_unit");
        String unitStr = null;
        if (unitObj instanceof String) {
            String v = (String) unitObj;
            if (v != null) {
                String t = v.trim();
                if (v.equals(t) && !t.isEmpty() && t.length() <= 32) unitStr = t;
            }
        }

        Object productObj = metaObj.opt("product");
        String productStr = null;
        if (productObj instanceof String) {
            String v = (String) productObj;
            if (v != null) {
                String t = v.trim();
                if (v.equals(t) && !t.isEmpty() && t.length() <= 32) productStr = t;
            }
        }

        String requestIdStr = null;
        if (requestId != null) {
            String t = requestId.trim();
            if (requestId.equals(t) && !t.isEmpty() && t.length() <= 256) requestIdStr = t;
        }

        if (experimentIdStr == null || vidStr == null || requestIdStr == null) return null;

        // Only these listed values are accepted; a missing unit or product fails here because
        // equals on the literal treats null as a mismatch.
        boolean validUnit = "adn_did".equals(unitStr) || "request_id".equals(unitStr);

        boolean validProduct = "adn".equals(productStr) || "mediation".equals(productStr);

        if (!validUnit || !validProduct) return null;

        return new ExperimentKey(experimentIdStr, vidStr, unitStr, productStr, requestIdStr);
    }

    /**
     * Cache record pairing a token with its creation time in milliseconds and an atomic hit
     * counter that starts at zero.
     */
    public static final class Entry {
        public final String token;
        public final long timestamp;
        public final AtomicInteger hits = new AtomicInteger(0);

        public Entry(String token, long timestampMillis) {
            this.token = token;
            this.timestamp = timestampMillis;
        }
    }
}

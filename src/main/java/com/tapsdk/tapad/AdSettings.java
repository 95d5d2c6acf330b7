package com.tapsdk.tapad;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The experiments a config or request belongs to. enabled: there is at least one; valid: no
 * experiment appears with two different variants (vid).
 */
public final class AdSettings {
    public static final AdSettings DEFAULT = new AdSettings(Collections.<ExperimentKey>emptyList(), true);

    public final List<ExperimentKey> experimentKeys;
    public final boolean enabled;
    public final boolean valid;

    public AdSettings(List<ExperimentKey> experimentKeys, boolean valid) {
        this.experimentKeys = Collections.unmodifiableList(new ArrayList<>(experimentKeys));
        this.enabled = !experimentKeys.isEmpty();
        this.valid = valid;
    }

    public static AdSettings getDefault() {
        return DEFAULT;
    }

    public static AdSettings fromExperiments(List<ExperimentKey> experiments) {
        return DEFAULT.merge(new AdSettings(experiments == null ? Collections.<ExperimentKey>emptyList() : experiments, true));
    }

    /** Both sets of experiments, each key once; invalid when one experiment has two variants. */
    public AdSettings merge(AdSettings other) {
        if (other == null) return this;
        List<ExperimentKey> merged = new ArrayList<>(experimentKeys);
        boolean ok = valid && other.valid;
        for (ExperimentKey key : other.experimentKeys) {
            boolean seen = false;
            for (ExperimentKey have : merged) {
                if (have.experimentId.equals(key.experimentId) && have.assignmentUnit.equals(key.assignmentUnit)
                        && !have.vid.equals(key.vid)) {
                    ok = false;
                }
                if (have.equals(key)) seen = true;
            }
            if (!seen) merged.add(key);
        }
        return new AdSettings(merged, ok);
    }

    /** The variants as a JSON array text ("vids"), or null when there are none. */
    public String videoIds() {
        if (experimentKeys.isEmpty()) return null;
        JSONArray vids = new JSONArray();
        for (ExperimentKey key : experimentKeys) {
            boolean dup = false;
            for (int i = 0; i < vids.length(); i++) dup |= key.vid.equals(vids.optString(i));
            if (!dup) vids.put(key.vid);
        }
        return AdTrackParams.encodeVideoIds(vids);
    }

    /** Adds "vids" to an event that has none. */
    public void addTelemetryFields(Map params) {
        String vids = videoIds();
        if (params != null && vids != null && !params.containsKey("vids")) params.put("vids", vids);
    }

    /** Told of each experiment exposed by the read of a parameter it belongs to (reportExposure). */
    public interface Callback {
        void onExposure(ExperimentKey experiment, String reasonTag);
    }

    /** The experiments of a JSON array of experiment objects (as ExperimentKey.parse reads them, feature_key as the key); DEFAULT when there are none or the text is unreadable. */
    public static AdSettings fromJson(String experimentsJson) {
        if (experimentsJson == null || experimentsJson.trim().isEmpty()) return DEFAULT;
        try {
            JSONArray array = new JSONArray(experimentsJson);
            List<ExperimentKey> keys = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.optJSONObject(i);
                ExperimentKey key = obj == null ? null : ExperimentKey.parse(obj, obj.optString("feature_key", null));
                if (key != null) keys.add(key);
            }
            return fromExperiments(keys);
        } catch (Exception e) {
            return DEFAULT;
        }
    }

    /**
     * A parameter's value was used: each experiment of that parameter (its feature key, kept as requestId) is
     * told to the callback once per reason tag; later reads only count hits. True when one was told now.
     */
    public boolean reportExposure(String key, String reasonTag, Callback callback) {
        if (key == null) return false;
        String tag = reasonTag == null ? "" : reasonTag;
        boolean reported = false;
        for (ExperimentKey experiment : experimentKeys) {
            if (!key.equals(experiment.requestId)) continue;
            ExperimentKey.Entry seen = experiment.experimentCache.putIfAbsent(tag, new ExperimentKey.Entry(key, System.currentTimeMillis()));
            if (seen != null) {
                seen.hits.incrementAndGet();
            } else {
                reported = true;
                if (callback != null) callback.onExposure(experiment, reasonTag);
            }
        }
        return reported;
    }
}

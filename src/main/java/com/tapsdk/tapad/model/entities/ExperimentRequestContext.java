/*
 * Ties a loaded ad to the config snapshot and request it came from. The experiment is built once,
 * at construction, from the snapshot's ad settings, so it does not follow later changes to them;
 * addTelemetryFields hands a parameter map to those same settings to fill.
 */
package com.tapsdk.tapad.model.entities;

import com.tapsdk.tapad.ConfigSnapshot;

import java.util.Map;

/** The config snapshot and request an ad was loaded under; experiment.videoIds are its variants as JSON text. */
public class ExperimentRequestContext {
    public static final class Experiment {
        public final String videoIds;

        public Experiment(String videoIds) {
            this.videoIds = videoIds;
        }
    }

    /**
     * A shared context with no request behind it: requestId and sdkRequestId are null and spaceId
     * is 0.
     */
    public static final ExperimentRequestContext EMPTY = new ExperimentRequestContext(ConfigSnapshot.EMPTY, null, 0, null);

    public final ConfigSnapshot snapshot;
    public final String requestId;
    public final long spaceId;
    public final String sdkRequestId;
    public final Experiment experiment;

    public ExperimentRequestContext(ConfigSnapshot snapshot, String requestId, long spaceId, String sdkRequestId) {
        // A null snapshot falls back to ConfigSnapshot.EMPTY, so the experiment line below never
        // reads adSettings from a null snapshot.
        this.snapshot = snapshot == null ? ConfigSnapshot.EMPTY : snapshot;
        this.requestId = requestId;
        this.spaceId = spaceId;
        this.sdkRequestId = sdkRequestId;
        this.experiment = new Experiment(this.snapshot.adSettings.videoIds());
    }

    public void addTelemetryFields(Map params) {
        snapshot.adSettings.addTelemetryFields(params);
    }
}

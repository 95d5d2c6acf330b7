package com.tapsdk.tapad;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One ad load as the tracker sees it: created when a load starts, it reports the load's result once
 * ("filled" from the load-listener wrappers, "no_fill" or "error" from reportError) with its cost.
 * engine and source ("java"/"wasm", "network"/"cache") go along with the result.
 */
public final class AdLoadTrace {
    public interface Clock {
        long now();
    }

    public interface Reporter {
        void report(long placementId, String creativeId, String trackingKey, AdType adType, String result, int count, String scene, long costMs, Map<String, Object> extra);
    }

    public final AtomicBoolean loaded = new AtomicBoolean(false);
    public final Clock clock;
    public final long startMillis;
    public final Reporter reporter;
    public final long placementId;
    public final String creativeId;
    public final String trackingKey;
    public final AdType adType;
    public final String scene;
    public volatile String engine = "";
    public volatile String source = "";

    public AdLoadTrace(String requestId, long spaceId, AdType adType, Clock clock, Reporter reporter) {
        this.trackingKey = requestId == null ? UUID.randomUUID().toString() : requestId;
        this.placementId = spaceId;
        this.adType = adType;
        this.creativeId = "";
        this.scene = "load";
        this.clock = clock;
        this.reporter = reporter;
        this.startMillis = clock.now();
    }

    public static AdLoadTrace create(String requestId, long spaceId, AdType adType) {
        final AdLoadTrace[] self = new AdLoadTrace[1];
        self[0] = new AdLoadTrace(requestId, spaceId, adType, System::currentTimeMillis, (placementId, creativeId, trackingKey, type, result, count, scene, costMs, extra) -> {
            HashMap<String, Object> params = new HashMap<>();
            if (extra != null) params.putAll(extra);
            params.put("request_id", trackingKey);
            params.put("space_id", placementId);
            params.put("ad_type", type == null ? "" : type.name());
            params.put("outcome_type", "load_result");
            params.put("result", result);
            params.put("ad_count", count);
            params.put("scene", scene);
            params.put("cost_ms", costMs);
            params.put("engine", self[0].engine);
            params.put("source", self[0].source);
            AdTracker.getInstance().trackEvent("", params);
        });
        return self[0];
    }

    /** The load filled count ads; only the first result is reported. */
    public void reportFilled(int count) {
        if (loaded.compareAndSet(false, true)) {
            reporter.report(placementId, creativeId, trackingKey, adType, "filled", count, scene, Math.max(0L, clock.now() - startMillis), null);
        }
    }

    /** The load failed: "no_fill" for the no-fill code, else "error"; only the first result is reported. */
    public void reportError(int code) {
        if (!loaded.compareAndSet(false, true)) return;
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("error_code", code);
        reporter.report(placementId, creativeId, trackingKey, adType, code == ErrorCode.NO_FILL.code ? "no_fill" : "error", 0, scene,
                Math.max(0L, clock.now() - startMillis), extra);
    }
}

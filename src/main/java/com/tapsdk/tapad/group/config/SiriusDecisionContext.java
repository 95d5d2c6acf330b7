/*
 * Wraps one ConfigSnapshot with two extra flags, request-scoped isolation and protocol validity,
 * and never changes after construction. The static factories build it from experiment JSON, a
 * parsed parameter map, an SdkParam's map or an existing snapshot. A failed parse clears protocol
 * validity instead of throwing. The consume methods read typed values from the snapshot's extras
 * and report an exposure through AdSettings only when they return a real value. merge,
 * withRequestScopedIsolation and withoutRequestParameters return new instances, and
 * consumeOriginContextMarker removes the marker that addOriginTelemetryFields puts into the same
 * map.
 */
package com.tapsdk.tapad.group.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tapsdk.tapad.AdSettings;
import com.tapsdk.tapad.ConfigSnapshot;
import com.tapsdk.tapad.ExperimentKey;
import com.tapsdk.tapad.SiriusConfigParser;
import com.tapsdk.tapad.StringMapHolder;
import com.tapsdk.tapad.group.entities.SdkCommon;

import java.util.List;
import java.util.Map;

/**
 * Immutable Sirius decision/config holder.
 */
public final class SiriusDecisionContext {

    public static final String TELEMETRY_VIDS = "vids";

    /**
     * Shared instance over ConfigSnapshot.EMPTY with isolation off and protocol validity on;
     * empty() returns it.
     */
    private static final SiriusDecisionContext EMPTY =
            new SiriusDecisionContext(ConfigSnapshot.EMPTY);

    private final ConfigSnapshot delegate;
    private final boolean requestScopedIsolation;
    private final boolean protocolValid;

    private SiriusDecisionContext(@NonNull ConfigSnapshot delegate) {
        this(delegate, false, true);
    }

    private SiriusDecisionContext(@NonNull ConfigSnapshot delegate, boolean requestScopedIsolation) {
        this(delegate, requestScopedIsolation, true);
    }

    private SiriusDecisionContext(@NonNull ConfigSnapshot delegate,
                                  boolean requestScopedIsolation,
                                  boolean protocolValid) {
        // A null snapshot is swapped for a fresh ConfigSnapshot.defaults(), so delegate is never
        // null and the accessors below can dereference it without checks.
        this.delegate = delegate == null ? ConfigSnapshot.defaults() : delegate;
        this.requestScopedIsolation = requestScopedIsolation;
        this.protocolValid = protocolValid;
    }

    /**
     * Removes the marker key whatever its value and returns true only when that value was
     * Boolean.TRUE. A map marked by addOriginTelemetryFields therefore answers true once and false
     * on every later call, and a null map gives false.
     */
    public static boolean consumeOriginContextMarker(@Nullable Map<String, Object> params) {
        return params != null && Boolean.TRUE.equals(params.remove("__sirius_origin_context_bound"));
    }

    @NonNull
    public static SiriusDecisionContext empty() {
        return EMPTY;
    }

    @NonNull
    public static SiriusDecisionContext fromJson(@Nullable String experimentsJson) {
        // Only the experiment settings come from the JSON. Extras are set to
        // StringMapHolder.EMPTY_CACHEABLE, and protocol validity stays on whatever the JSON held.
        return new SiriusDecisionContext(ConfigSnapshot.of(
                AdSettings.fromJson(experimentsJson),
                StringMapHolder.EMPTY_CACHEABLE));
    }

    @NonNull
    public static SiriusDecisionContext fromParams(@Nullable Map<String, String> params) {
        // The parse result's success flag becomes protocolValid, so a failed parse still yields a
        // context. Its isValid() returns false, and SiriusDecisionRegistry.register refuses it.
        SiriusConfigParser.ParseResult result =
                SiriusConfigParser.parseConfig(params, "mediation", null);
        return new SiriusDecisionContext(result.config, false, result.success);
    }

    @NonNull
    public static SiriusDecisionContext fromRequestContext(@Nullable ConfigSnapshot requestContext) {
        // The constructor replaces a null snapshot with defaults; isolation is off and protocol
        // validity is on.
        return new SiriusDecisionContext(requestContext);
    }

    @NonNull
    public static SiriusDecisionContext fromSdkParam(@Nullable SdkCommon.SdkParam sdkParam) {
        // A null SdkParam reaches the parser as a null map, which is the same path fromParams
        // takes.
        Map<String, String> map = (sdkParam == null) ? null : sdkParam.getParamsMap();
        SiriusConfigParser.ParseResult result =
                SiriusConfigParser.parseConfig(map, "mediation", null);
        return new SiriusDecisionContext(result.config, false, result.success);
    }

    /**
     * Unlike addTelemetryFields, a null map returns before AdSettings is called.
     */
    public void addOriginTelemetryFields(@Nullable Map<String, Object> outParams) {
        AdSettings settings = delegate.adSettings;
        if (outParams == null) {
            return;
        }
        // marks the params as bound to this origin context
        outParams.put("__sirius_origin_context_bound", Boolean.TRUE);
        settings.addTelemetryFields(outParams);
    }

    public void addTelemetryFields(@Nullable Map<String, Object> outParams) {
        delegate.adSettings.addTelemetryFields(outParams);
    }

    @NonNull
    public AdSettings asSharedContext() {
        return delegate.adSettings;
    }

    @NonNull
    public ConfigSnapshot asRequestContext() {
        return delegate;
    }

    /**
     * Returns defaultValue when the snapshot is invalid, the key is null, the extras are not
     * cacheable or they hold no entry for the key. Only a found value triggers reportExposure, so
     * a default never counts as an exposure.
     */
    @Nullable
    public String consumeString(@NonNull String key,
                                @Nullable String defaultValue,
                                @Nullable String reasonTag,
                                @Nullable AdSettings.Callback callback) {
        if (!delegate.valid || key == null || !delegate.extras.cacheable) {
            return defaultValue;
        }
        String value = delegate.extras.keyValues.get(key);
        if (value == null) {
            return defaultValue;
        }
        delegate.adSettings.reportExposure(key, reasonTag, callback);
        return value;
    }

    public boolean consumeBoolean(@NonNull String key,
                                  boolean defaultValue,
                                  @Nullable String reasonTag,
                                  @Nullable AdSettings.Callback callback) {
        // Boolean reads go through ConfigSnapshot.consumeBoolean instead of the inline gates the
        // other typed readers use.
        return delegate.consumeBoolean(key, defaultValue, reasonTag, callback);
    }

    /**
     * Uses the same gates as consumeString, then trims and parses the raw string, reporting an
     * exposure only after a successful parse. Example: " 42 " yields 42 with an exposure, while
     * "4.2" or "99999999999" throws NumberFormatException and returns defaultValue with none.
     */
    public int consumeInt(@NonNull String key,
                          int defaultValue,
                          @Nullable String reasonTag,
                          @Nullable AdSettings.Callback callback) {
        if (!delegate.valid || key == null || !delegate.extras.cacheable) {
            return defaultValue;
        }
        String value = delegate.extras.keyValues.get(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            int parsed = Integer.parseInt(value.trim());
            delegate.adSettings.reportExposure(key, reasonTag, callback);
            return parsed;
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }

    /**
     * Works like consumeInt but with Long.parseLong, so "99999999999" parses here; text outside
     * the long range falls back to defaultValue with no exposure.
     */
    public long consumeLong(@NonNull String key,
                            long defaultValue,
                            @Nullable String reasonTag,
                            @Nullable AdSettings.Callback callback) {
        if (!delegate.valid || key == null || !delegate.extras.cacheable) {
            return defaultValue;
        }
        String value = delegate.extras.keyValues.get(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            long parsed = Long.parseLong(value.trim());
            delegate.adSettings.reportExposure(key, reasonTag, callback);
            return parsed;
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }

    /**
     * Reports without the validity and value checks the consume methods make.
     */
    public boolean reportExposure(@NonNull String key,
                                  @Nullable String reasonTag,
                                  @Nullable AdSettings.Callback callback) {
        return delegate.adSettings.reportExposure(key, reasonTag, callback);
    }

    @NonNull
    public List<ExperimentKey> getDecisions() {
        return delegate.adSettings.experimentKeys;
    }

    public boolean isEmpty() {
        return delegate.adSettings.experimentKeys.isEmpty();
    }

    /**
     * Both the parse outcome recorded at construction and the snapshot's own valid flag must hold.
     */
    public boolean isValid() {
        return protocolValid && delegate.valid;
    }

    /**
     * True when isolation was set explicitly or any experiment is assigned by "request_id". With
     * no experiments and no flag, it is false.
     */
    public boolean isRequestScoped() {
        if (requestScopedIsolation) {
            return true;
        }
        for (ExperimentKey experiment : delegate.adSettings.experimentKeys) {
            if (experiment.assignmentUnit.equals("request_id")) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null other returns this unchanged. If either side failed protocol parsing, the result
     * holds ConfigSnapshot.EMPTY and is invalid, so nothing from either side survives. Otherwise
     * AdSettings are merged with this side as the receiver, and extras come from other alone,
     * dropping this side's extras. Isolation is set if either side had it.
     */
    @NonNull
    public SiriusDecisionContext merge(@Nullable SiriusDecisionContext other) {
        if (other == null) {
            return this;
        }
        if (!protocolValid || !other.protocolValid) {
            return new SiriusDecisionContext(
                    ConfigSnapshot.EMPTY,
                    requestScopedIsolation || other.requestScopedIsolation,
                    false);
        }
        ConfigSnapshot merged = ConfigSnapshot.of(
                delegate.adSettings.merge(other.delegate.adSettings),
                other.delegate.extras);
        return new SiriusDecisionContext(
                merged,
                requestScopedIsolation || other.requestScopedIsolation,
                true);
    }

    /**
     * Returns the same instance when it is already isolated; otherwise returns a copy that shares
     * the snapshot.
     */
    @NonNull
    public SiriusDecisionContext withRequestScopedIsolation() {
        if (requestScopedIsolation) {
            return this;
        }
        return new SiriusDecisionContext(delegate, true, protocolValid);
    }

    /**
     * Keeps the experiment settings and both flags but swaps the extras for the empty cacheable
     * holder, which drops the request parameters that the consume methods read.
     */
    @NonNull
    public SiriusDecisionContext withoutRequestParameters() {
        return new SiriusDecisionContext(
                ConfigSnapshot.of(delegate.adSettings, StringMapHolder.EMPTY_CACHEABLE),
                requestScopedIsolation,
                protocolValid);
    }
}

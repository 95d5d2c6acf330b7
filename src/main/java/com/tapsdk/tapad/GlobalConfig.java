/*
 * Copies a fetched global-config response into fields at construction. Both host lists are copied
 * into new ArrayLists, and each experiment becomes an ExperimentEntry holding its name and value.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.model.entities.TapAdResp;

import java.util.ArrayList;
import java.util.List;

/**
 * The global config the SDK fetched (ConfigFetcher): telemetry hosts and fallbacks with their
 * upload interval, the loss-notice URL and template, the request timeout and the experiments.
 */
public final class GlobalConfig {
    /**
     * Holds the experiments in the order the response lists them; the GlobalConfig constructor
     * fills it.
     */
    public static final class ExperimentConfig {
        public final ArrayList<ExperimentEntry> entries = new ArrayList<>();
    }

    public final List<String> telemetryHosts;
    public final List<String> fallbackHosts;
    public final int interval;
    public final String lossNoticeUrl;
    public final String loseNoticeTemplate;
    public final long timeoutMillis;
    public final ExperimentConfig experimentConfig = new ExperimentConfig();

    public GlobalConfig(TapAdResp.GlobalConfigResponse response) {
        this.telemetryHosts = new ArrayList<>(response.getReportDomainsList());
        this.fallbackHosts = new ArrayList<>(response.getReportHostsList());
        // The response's report strategy value is stored as the interval without conversion.
        this.interval = response.getReportStrategy();
        this.lossNoticeUrl = response.getLossNoticeUrl();
        this.loseNoticeTemplate = response.getLoseNoticeTemplate();
        this.timeoutMillis = response.getTimeoutMillis();
        for (TapAdResp.ExperimentEntry e : response.getExperimentsList()) {
            experimentConfig.entries.add(new ExperimentEntry(e.getName(), e.getValue()));
        }
    }
}

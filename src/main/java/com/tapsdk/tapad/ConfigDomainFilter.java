/*
 * Stores one telemetry domain config in the private "tapad_report_domain" preferences and reads it
 * back. configure writes the interval, the trimmed host and the cleaned fallback list as a JSON
 * array, and load rebuilds a DomainConfig from them. Both sides clean hosts with sanitize and
 * treat a blank host as no config, so load never returns a config with a blank host.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The telemetry endpoints last taken from the global config (host, fallback hosts, upload interval
 * in seconds), kept in the app's preferences so the next start reports to them before the config
 * is fetched again.
 */
public final class ConfigDomainFilter {
    /**
     * The fallback list is whatever sanitize returned, which may be the shared empty list that
     * cannot be modified.
     */
    public static final class DomainConfig {
        public final int interval;
        public final String host;
        public final List<String> fallbackHosts;

        public DomainConfig(int interval, String host, List<String> fallbackHosts) {
            this.interval = interval;
            this.host = host;
            this.fallbackHosts = fallbackHosts;
        }
    }

    public final String defaultHost;
    public final int defaultInterval = 60;
    private final SharedPreferences prefs;

    public ConfigDomainFilter(Context context, String defaultHost) {
        this.defaultHost = defaultHost == null ? "" : defaultHost;
        this.prefs = context.getApplicationContext().getSharedPreferences("tapad_report_domain", Context.MODE_PRIVATE);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** The non-blank hosts, trimmed, each once. */
    public static List<String> sanitize(List<String> hosts) {
        if (hosts == null || hosts.isEmpty()) return Collections.emptyList();
        List<String> out = new ArrayList<>();
        for (String h : hosts) {
            // Duplicates are compared after trimming, so [" a ", "a", "", null, "b"] gives ["a",
            // "b"].
            if (!isBlank(h) && !out.contains(h.trim())) out.add(h.trim());
        }
        return out;
    }

    /** The stored config; null when none was stored. */
    public DomainConfig load() {
        String host = prefs.getString("host", null);
        if (isBlank(host)) return null;
        List<String> fallbacks = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs.getString("fallback_hosts", "[]"));
            // A malformed stored array stops the loop, and the hosts read before the error are
            // kept.
            for (int i = 0; i < array.length(); i++) fallbacks.add(array.getString(i));
        } catch (Exception ignored) {
        }
        int interval = prefs.getInt("interval", defaultInterval);
        // A stored interval of 0 or below, such as -5, reads as 60.
        return new DomainConfig(interval <= 0 ? defaultInterval : interval, host.trim(), sanitize(fallbacks));
    }

    public void configure(int interval, String host, List<String> fallbackHosts) {
        // A blank host changes nothing and the earlier stored config survives; the interval is
        // stored as given, and only load replaces a non-positive one.
        if (isBlank(host)) return;
        prefs.edit().putInt("interval", interval).putString("host", host.trim())
                .putString("fallback_hosts", new JSONArray(sanitize(fallbackHosts)).toString()).apply();
    }
}

package com.tapsdk.tapad;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The config snapshot each ad request ran under, kept for 30 minutes by request key, so later
 * events of that request carry its experiment fields. settings is the SDK-wide experiment set.
 */
public final class StrategyCache {
    public static final long TTL_MS = 30 * 60 * 1000L;

    public static final class Entry {
        public final ConfigSnapshot snapshot;
        public final String requestTime;
        public final String requestId;
        public final long storedAt;

        public Entry(ConfigSnapshot snapshot, String requestTime, String requestId, long storedAt) {
            this.snapshot = snapshot;
            this.requestTime = requestTime;
            this.requestId = requestId;
            this.storedAt = storedAt;
        }
    }

    public static final class Entries {
        public final Map<String, Entry> map = new ConcurrentHashMap<>();

        /** The entry under key, unless it is older than TTL_MS at now (then it is dropped). */
        public Entry get(long now, String key) {
            Entry entry = key == null ? null : map.get(key);
            if (entry != null && now - entry.storedAt > TTL_MS) {
                map.remove(key, entry);
                return null;
            }
            return entry;
        }
    }

    public volatile AdSettings settings = AdSettings.DEFAULT;
    public final Entries entries = new Entries();
    public final Entries defaultEntries = new Entries();

    public static String keyFor(String code) {
        return code == null ? "" : code.trim();
    }

    public void put(ConfigSnapshot snapshot, String key, String requestTime, String requestId) {
        if (snapshot == null || keyFor(key).isEmpty()) return;
        entries.map.put(keyFor(key), new Entry(snapshot, requestTime, requestId, System.currentTimeMillis()));
    }

    /** The same snapshot under another key (a fallback URL of the same request). */
    public void putAlias(ConfigSnapshot snapshot, String alias, String key, String requestTime, String requestId) {
        if (keyFor(alias).isEmpty() || keyFor(alias).equals(keyFor(key))) return;
        put(snapshot, alias, requestTime, requestId);
    }

    /** Adds the experiment fields of the event's request, or of the SDK-wide settings. */
    public void applyCachedParams(Map params) {
        if (params == null) return;
        Object requestId = params.get("request_id");
        Entry entry = requestId == null ? null : entries.get(System.currentTimeMillis(), keyFor(String.valueOf(requestId)));
        AdSettings source = entry != null ? entry.snapshot.adSettings : settings;
        if (source != null) source.addTelemetryFields(params);
    }
}

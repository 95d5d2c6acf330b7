/*
 * Keeps SiriusDecisionContext instances under string references for a limited time and up to a
 * fixed count, backed by a ConcurrentHashMap. register stores only valid contexts, stamped with an
 * expiry from the injected TimeSource. It then prunes expired entries and, if the map is still
 * over capacity, removes others, sparing the key just written both times. find removes an entry
 * lazily once its expiry has passed, and addTelemetryFields forwards to the found context.
 */
package com.tapsdk.tapad.group.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SiriusDecisionRegistry {

    static final int MAX_ENTRIES = 128;

    /**
     * 15 minutes, i.e. 900000 ms.
     */
    static final long TTL_MS = 15 * 60L * 1000L;

    private final ConcurrentHashMap<String, Entry> entries = new ConcurrentHashMap<>();
    private final int maxEntries;
    private final long ttlMs;
    private final TimeSource timeSource;

    public SiriusDecisionRegistry() {
        this(MAX_ENTRIES, TTL_MS, new SystemTimeSource());
    }

    public SiriusDecisionRegistry(int maxEntries, long ttlMs, @NonNull TimeSource timeSource) {
        // Both limits are clamped to at least 1, so zero or negative arguments can never leave
        // room for no entries or expire entries at the moment they are written.
        this.maxEntries = Math.max(1, maxEntries);
        this.ttlMs = Math.max(1L, ttlMs);
        this.timeSource = timeSource;
    }

    public void addTelemetryFields(@Nullable String decisionRef, @Nullable Map<String, Object> outParams) {
        SiriusDecisionContext context = find(decisionRef);
        if (context != null && outParams != null) {
            context.addTelemetryFields(outParams);
        }
    }

    @Nullable
    public SiriusDecisionContext find(@Nullable String decisionRef) {
        if (decisionRef == null || decisionRef.isEmpty()) {
            return null;
        }
        Entry entry = entries.get(decisionRef);
        if (entry == null) {
            return null;
        }
        // Expiry is inclusive: an entry registered at 1000 with the default TTL expires at 901000,
        // and a lookup at exactly 901000 misses and removes it. The two-argument remove leaves
        // alone a newer entry put under the same key in the meantime.
        if (entry.expiresAtMillis <= timeSource.currentTimeMillis()) {
            entries.remove(decisionRef, entry);
            return null;
        }
        return entry.context;
    }

    public void register(@Nullable String decisionRef, @Nullable SiriusDecisionContext context) {
        if (decisionRef == null || decisionRef.isEmpty()) {
            return;
        }
        if (context == null || !context.isValid()) {
            return;
        }
        long now = timeSource.currentTimeMillis();
        Entry entry = new Entry(context, now + ttlMs);
        // Re-registering a key replaces its entry and restarts its TTL.
        entries.put(decisionRef, entry);
        pruneExpired(now, decisionRef);
        pruneIfOverCapacity(decisionRef);
    }

    private void pruneExpired(long now, @NonNull String justRegisteredRef) {
        for (Map.Entry<String, Entry> item : entries.entrySet()) {
            if (item.getKey().equals(justRegisteredRef)) {
                continue;
            }
            if (item.getValue().expiresAtMillis <= now) {
                entries.remove(item.getKey(), item.getValue());
            }
        }
    }

    /**
     * Evicts in ConcurrentHashMap iteration order, not by age. Example: with 128 allowed and 130
     * present, overflow is 2, and the first two other keys still present are removed. A remove
     * that fails because the entry changed concurrently does not count.
     */
    private void pruneIfOverCapacity(@NonNull String justRegisteredRef) {
        int overflow = entries.size() - maxEntries;
        if (overflow <= 0) {
            return;
        }
        for (Map.Entry<String, Entry> item : entries.entrySet()) {
            if (item.getKey().equals(justRegisteredRef)) {
                continue;
            }
            if (entries.remove(item.getKey(), item.getValue())) {
                overflow--;
            }
            if (overflow <= 0) {
                return;
            }
        }
    }

    public interface TimeSource {
        long currentTimeMillis();
    }

    private static final class SystemTimeSource implements TimeSource {
        @Override
        public long currentTimeMillis() {
            return System.currentTimeMillis();
        }
    }

    public static final class Entry {
        public final SiriusDecisionContext context;
        public final long expiresAtMillis;

        public Entry(@NonNull SiriusDecisionContext context, long expiresAtMillis) {
            this.context = context;
            this.expiresAtMillis = expiresAtMillis;
        }
    }
}

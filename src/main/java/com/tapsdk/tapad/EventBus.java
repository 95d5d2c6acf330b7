/*
 * Routes each posted DownloadResult to the listeners subscribed under its message key, always
 * through the main handler so that callbacks run on the main thread. subscribe and post are
 * synchronized on the same bus, so a result is either queued for a later subscriber or handed to
 * the current ones. The first subscriber of a key drains that key's queued results in order.
 */
package com.tapsdk.tapad;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Download results by download id (DownloadResult.message), delivered on the main thread.
 * Results posted before anyone subscribed to an id wait in pendingResults; the latest result
 * of each id is kept in stickyResults.
 */
public final class EventBus {
    public interface Listener {
        void onDownloadResult(DownloadResult result);
    }

    private static final EventBus INSTANCE = new EventBus();
    public final Map<String, List<Listener>> subscribers = new ConcurrentHashMap<>();
    /**
     * Keeps only the newest result per key, replaced on each post.
     */
    public final Map<String, DownloadResult> stickyResults = new ConcurrentHashMap<>();
    public final Map<String, List<DownloadResult>> pendingResults = new ConcurrentHashMap<>();

    public static EventBus getInstance() {
        return INSTANCE;
    }

    public synchronized void subscribe(String key, Listener listener) {
        subscribers.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
        // remove hands the whole backlog to this listener once, so later subscribers of the key
        // get only new posts.
        List<DownloadResult> waiting = pendingResults.remove(key);
        if (waiting != null) {
            for (DownloadResult r : waiting) AsyncUtils.mainHandler.post(() -> listener.onDownloadResult(r));
        }
    }

    public synchronized void post(DownloadResult result) {
        String key = result.message;
        stickyResults.put(key, result);
        List<Listener> listeners = subscribers.get(key);
        if (listeners == null || listeners.isEmpty()) {
            // Results for a key with no subscriber yet are kept in arrival order until subscribe
            // drains them.
            pendingResults.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(result);
            return;
        }
        // Each listener gets its own posted runnable, so one listener's callback runs separately
        // from the others'.
        for (Listener l : listeners) AsyncUtils.mainHandler.post(() -> l.onDownloadResult(result));
    }
}

package com.tapsdk.tapad;

import java.util.List;
import java.util.Map;

/**
 * The telemetry sender that AdTracker and CrashReporter hand events to. ready: events may be sent;
 * autoFlush: a queued send is flushed at once; flushImmediately: a crash report is flushed at once.
 */
public abstract class EventSender {
    public volatile boolean ready;
    public volatile boolean autoFlush;
    public volatile boolean flushImmediately;

    /** Queues one event; false when it could not be taken. */
    public abstract boolean send(String name, Map params, boolean important);

    public abstract void flush(boolean force, boolean sync);

    /** Points the sender at the report host, its fallbacks and the upload interval (seconds). */
    public abstract void updateEndpoints(int interval, String host, List<String> fallbackHosts);
}

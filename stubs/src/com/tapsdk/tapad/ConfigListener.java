/*
 * send queues each event and flushes when it is important or interval seconds have passed (with
 * interval 60, an event 61 s after the last flush triggers one). flush empties the queue into one
 * batch. A failed or non-2xx POST puts the batch back at the front, ahead of newer events, before
 * the callback hears the outcome.
 */
package com.tapsdk.tapad;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the telemetry native core (a Rust library the SDK loads, not here) behind its Java
 * face: events are queued and posted as a JSON array to {host}/events, host being the report
 * domain the SDK picked (a loopback sink on this machine: TelemetrySink). With no http(s) host the
 * queue is kept.
 */
public class ConfigListener extends EventSender {
    public final boolean nativeReady = true;
    public TrackerEventCallback callback;
    public volatile String host;
    public volatile List<String> fallbackHosts;
    public volatile int interval;
    private final List<JSONObject> queue = new ArrayList<>();
    private volatile long lastFlush = System.currentTimeMillis();

    public ConfigListener(Context context, String product, String host, String appKey, String deviceId,
                          String source, int interval, List<String> fallbackHosts, boolean debug) {
        this.host = host;
        this.interval = interval;
        this.fallbackHosts = fallbackHosts;
        this.ready = true;
        this.flushImmediately = true;
    }

    @Override
    public boolean send(String name, Map params, boolean important) {
        JSONObject event = new JSONObject();
        try {
            event.put("event", name);
            event.put("params", new JSONObject(params));
        } catch (Exception e) {
            return false;
        }
        synchronized (queue) {
            queue.add(event);
        }
        // Batches go out every interval seconds, important events at once.
        if (important || System.currentTimeMillis() - lastFlush >= interval * 1000L) flush(false, false);
        return true;
    }

    @Override
    public void flush(boolean force, boolean sync) {
        String target = host;
        if (target == null || !target.startsWith("http")) return;
        List<JSONObject> batch;
        synchronized (queue) {
            batch = new ArrayList<>(queue);
            queue.clear();
        }
        if (batch.isEmpty()) return;
        lastFlush = System.currentTimeMillis();
        Runnable post = () -> {
            boolean ok = false;
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(target + "/events").openConnection();
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(new JSONArray(batch).toString().getBytes(StandardCharsets.UTF_8));
                }
                ok = c.getResponseCode() / 100 == 2;
                c.disconnect();
            } catch (Exception ignored) {
            }
            if (!ok) {
                synchronized (queue) {
                    queue.addAll(0, batch);
                }
            }
            if (callback != null) callback.onFlushed(ok);
        };
        if (sync) post.run(); else AsyncUtils.executeIo(post);
    }

    @Override
    public void updateEndpoints(int interval, String host, List<String> fallbackHosts) {
        this.interval = interval;
        this.host = host;
        this.fallbackHosts = fallbackHosts;
    }
}

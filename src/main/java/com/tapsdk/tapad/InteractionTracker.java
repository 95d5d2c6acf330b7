package com.tapsdk.tapad;

import com.tapsdk.tapad.model.entities.DynamicHeader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Pings an ad's monitor URLs (click, download, install...) with GET on the IO pool, adding the
 * ad's dynamic headers and any extra headers; failures are dropped.
 */
public final class InteractionTracker {
    public static final class TrackerHolder {
        public static final InteractionTracker INSTANCE = new InteractionTracker();
    }

    public void trackClick(List<String> urls, HashMap extraHeaders, List<DynamicHeader> headers) {
        trackAll(urls, extraHeaders, headers);
    }

    public static void trackAll(List<String> urls, Map extraHeaders, List<DynamicHeader> headers) {
        if (urls == null || urls.isEmpty()) return;
        for (String url : urls) {
            if (url == null || url.trim().isEmpty()) continue;
            AsyncUtils.executeIo(() -> ping(url, extraHeaders, headers));
        }
    }

    static void ping(String url, Map extraHeaders, List<DynamicHeader> headers) {
        try {
            Request.Builder builder = new Request.Builder().url(url).get();
            String ua = UserAgentHelper.Holder.INSTANCE.buildUserAgent(url);
            if (ua != null && !ua.isEmpty()) builder.header("User-Agent", ua);
            if (headers != null) {
                for (DynamicHeader h : headers) {
                    for (String v : h.values) builder.addHeader(h.name, v);
                }
            }
            if (extraHeaders != null) {
                for (Object k : extraHeaders.keySet()) builder.header(String.valueOf(k), String.valueOf(extraHeaders.get(k)));
            }
            try (Response ignored = HttpClientHolder.getInstance().client.newCall(builder.build()).execute()) {
            }
        } catch (Exception ignored) {
        }
    }

    /** A click on the ad's own view: its click monitor URLs with the view click source (3). */
    public void trackInteraction(List<String> urls, com.tapsdk.tapad.model.entities.InteractionInfo info, List<DynamicHeader> headers) {
        trackAll(UrlListUtils.resolveUrls(3, urls), null, headers);
    }
}

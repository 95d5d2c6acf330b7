package com.tapsdk.tapad;

import com.tapsdk.tapad.model.entities.DynamicHeader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Pings an ad's monitor URLs with the given query parameters (the video-view progress of a reward video). */
public final class MonitorReporter {
    public static void report(List<String> urls, Map<String, String> params, List<DynamicHeader> headers) {
        if (urls == null || urls.isEmpty()) return;
        List<String> withParams = new ArrayList<>();
        for (String url : urls) withParams.add(HeaderUtils.buildUrl(url, params));
        InteractionTracker.trackAll(withParams, null, headers);
    }
}

package com.tapsdk.tapad;

import android.net.Uri;

import com.tapsdk.tapad.model.entities.DynamicHeader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Request URL helpers. */
public final class HeaderUtils {
    /** The URL with the map's entries appended as query parameters (null values skipped). */
    public static String buildUrl(String url, Map<?, ?> query) {
        if (query == null || query.isEmpty()) return url;
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<?, ?> e : query.entrySet()) {
            if (e.getKey() != null && e.getValue() != null) {
                builder.appendQueryParameter(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
            }
        }
        return builder.build().toString();
    }

    public static boolean isHttpUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /** The notice URL with each __KEY__ macro (the map's key upper-cased) replaced by its value. */
    public static String replaceMacros(String url, Map<String, Object> values) {
        String out = url;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getValue() != null) out = out.replace("__" + e.getKey().toUpperCase() + "__", Uri.encode(String.valueOf(e.getValue())));
        }
        return out;
    }

    /** A loss notice: the global loss URL when the config has one, else the ad's notice URL, with info as query. */
    public static String buildLossUrl(Map<String, Object> info, String noticeUrl, String lossNoticeUrl) {
        return buildUrl(isHttpUrl(lossNoticeUrl) ? lossNoticeUrl : replaceMacros(noticeUrl, info), info);
    }

    /** The headers as one map for a page load: each name with its values joined by ", ". */
    public static HashMap<String, String> toHeaderMap(List<DynamicHeader> headers) {
        HashMap<String, String> map = new HashMap<>();
        if (headers == null) return map;
        for (DynamicHeader h : headers) {
            if (h != null && h.name != null && !h.values.isEmpty()) map.put(h.name, String.join(", ", h.values));
        }
        return map;
    }
}

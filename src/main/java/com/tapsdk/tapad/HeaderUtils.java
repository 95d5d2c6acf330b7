package com.tapsdk.tapad;

import android.net.Uri;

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
}

package com.tapsdk.tapad;

import java.util.ArrayList;
import java.util.List;

/** Monitor URLs ready to ping: blanks dropped, the click-source macro filled in. */
public final class UrlListUtils {
    public static ArrayList<String> resolveUrls(int sourceType, List<String> urls) {
        ArrayList<String> out = new ArrayList<>();
        if (urls == null) return out;
        for (String url : urls) {
            if (url != null && !url.trim().isEmpty()) out.add(url.replace("__CLICK_SOURCE__", String.valueOf(sourceType)));
        }
        return out;
    }
}

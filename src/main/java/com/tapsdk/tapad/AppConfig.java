package com.tapsdk.tapad;

import android.net.Uri;

/**
 * Where the SDK's servers are. The base URL is a setting (system property "tapad.apiBaseUrl", or
 * assign apiBaseUrl before TapAdSdk.init); its host is the default monitor keyword.
 */
public final class AppConfig {
    public static volatile String apiBaseUrl = System.getProperty("tapad.apiBaseUrl", "");
    public static volatile String monitorUrl = apiBaseUrl;

    /** The default monitor keywords: the host of apiBaseUrl when UserAgentHelper loads in the SDK's init, so one assigned before init counts. */
    public static String[] keywords() {
        return hostOf(apiBaseUrl);
    }

    private static String[] hostOf(String url) {
        String host = url == null || url.isEmpty() ? null : Uri.parse(url).getHost();
        return host == null ? new String[0] : new String[]{host};
    }
}

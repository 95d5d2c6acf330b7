package com.tapsdk.tapad;

public final class ConfigTimeouts {
    /** Default timeout for waiting for config when requesting ads (ms). */
    static final long DEFAULT_TIMEOUT_MILLIS = 5000L;

    public static long getTimeoutMillis() {
        ConfigFetcher fetcher = ConfigFetcher.SdkInitializerHolder.instance;
        // Falls back to 5000 ms until the fetcher holds a config.
        if (fetcher.globalConfig != null) {
            return fetcher.globalConfig.timeoutMillis;
        }
        return DEFAULT_TIMEOUT_MILLIS;
    }
}

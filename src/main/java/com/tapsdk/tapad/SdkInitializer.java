package com.tapsdk.tapad;

import android.content.Context;

/**
 * Keeps the media config and the TapDB client token for the identity enrichment that the
 * security module performs. That module runs on the wasm runtime, which is not in this build, so
 * requestEnrich sends nothing while no module is loaded.
 */
public final class SdkInitializer {
    public static final SdkInitializer INSTANCE = new SdkInitializer();
    public volatile TapAdConfig config;
    public volatile String clientToken;
    public volatile boolean moduleLoaded;

    public static SdkInitializer getInstance() {
        return INSTANCE;
    }

    public void init(Context context, TapAdConfig config) {
        if (config != null) this.config = config;
    }

    public void processToken(String token) {
        if (token != null && !token.isEmpty()) this.clientToken = token;
    }

    /** Enrichment for the given impression key; nothing without the security module. */
    public boolean requestEnrich(String key, boolean force) {
        return moduleLoaded && key != null && !key.isEmpty();
    }
}

package com.tapsdk.tapad;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The API clients TapAdImpl.init registers: "TapAdSDK" (ad server, keyed), "AdMaterial" (keyed) and
 * "AdRecord". create("") gives the "TapAdSDK" client.
 */
public final class ApiClientProvider {
    public static final class Holder {
        public static final ApiClientProvider INSTANCE = new ApiClientProvider();
    }

    public static final class ApiClientHolder {
        public static final ApiClientProvider instance = Holder.INSTANCE;
    }

    public final Map<String, HttpClient> clients = new ConcurrentHashMap<>();

    public static ApiClientProvider getInstance() {
        return Holder.INSTANCE;
    }

    /** The registered client of that name; throws before TapAdSdk.init has registered it. */
    public HttpClient create(String name) {
        HttpClient client = clients.get(name == null || name.isEmpty() ? "TapAdSDK" : name);
        if (client == null) {
            throw new IllegalStateException("TapAd SDK not initialized: no api client " + name);
        }
        return client;
    }
}

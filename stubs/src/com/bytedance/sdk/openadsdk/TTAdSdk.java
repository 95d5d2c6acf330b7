package com.bytedance.sdk.openadsdk;

import android.content.Context;

/** Stand-in for the CSJ ad SDK's entry: init keeps the config, start always succeeds. */
public class TTAdSdk {
    private static final TTAdManager manager = new TTAdManager();

    public interface Callback {
        void success();

        void fail(int code, String msg);
    }

    public static void init(Context context, TTAdConfig config) {
        manager.config = config;
    }

    public static void updateAdConfig(TTAdConfig config) {
        manager.config = config;
    }

    public static void start(Callback callback) {
        callback.success();
    }

    public static TTAdManager getAdManager() {
        return manager;
    }
}

package com.bytedance.sdk.openadsdk;

import android.content.Context;

/** Stand-in for the CSJ SDK's ad manager. */
public class TTAdManager {
    final TTAdConfig config;

    TTAdManager(TTAdConfig config) {
        this.config = config;
    }

    public TTAdNative createAdNative(Context context) {
        return new TTAdNativeImpl(context);
    }
}

package com.bytedance.sdk.openadsdk;

import android.content.Context;

/** Stand-in for the CSJ SDK's ad manager, version 7.6.1.2. */
public class TTAdManager {
    volatile TTAdConfig config;

    public String getSDKVersion() {
        return "7.6.1.2";
    }

    public TTAdNative createAdNative(Context context) {
        return new TTAdNativeImpl(context);
    }
}

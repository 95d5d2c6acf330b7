package com.taptap.sdk.core;

import android.content.Context;

/** Stand-in for the TapTap SDK core: init keeps the application context and the options. */
public class TapTapSdk {
    public static Context context;
    public static TapTapSdkOptions options;

    public static void init(Context ctx, TapTapSdkOptions sdkOptions, TapTapSdkBaseOptions... moduleOptions) {
        context = ctx.getApplicationContext();
        options = sdkOptions;
    }
}

package com.sdk.BuAdSdk;

import android.content.Context;
import android.util.Log;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;

/** Starts the CSJ SDK once with BuAdSdk's app and hands out its ad manager. */
public class TTAdManagerHolder {
    private static boolean sInit;

    public static TTAdManager get() {
        return TTAdSdk.getAdManager();
    }

    public static void init(Context context) {
        if (sInit) {
            return;
        }
        sInit = true;
        TTAdSdk.init(context, new TTAdConfig.Builder().appId(BuAdSdk.APPID).appName(BuAdSdk.APPName).build());
        TTAdSdk.start(new TTAdSdk.Callback() {
            @Override
            public void success() {
                Log.d("TTAdManagerHolder", "CSJ start success");
            }

            @Override
            public void fail(int code, String msg) {
                Log.e("TTAdManagerHolder", "CSJ start failed: " + code + " " + msg);
            }
        });
    }
}

package com.qq.e.comm.managers;

import android.content.Context;
import android.text.TextUtils;

/** Stand-in for the GDT SDK's entry: start succeeds once initWithoutStart has given it an app id. */
public class GDTAdSdk {
    private static volatile String appId;

    public interface OnStartListener {
        void onStartSuccess();

        void onStartFailed(Exception e);
    }

    public static void initWithoutStart(Context context, String id) {
        appId = id;
    }

    public static void start(OnStartListener listener) {
        if (TextUtils.isEmpty(appId)) {
            listener.onStartFailed(new IllegalStateException("no app id: call initWithoutStart first"));
        } else {
            listener.onStartSuccess();
        }
    }
}

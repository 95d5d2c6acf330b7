package com.tapsdk.tapad;

import android.content.Context;

/** The one OaidManager, made with the first context that asks. */
public final class SdkInstanceHolder {
    private static volatile OaidManager instance;

    public static OaidManager getInstance(Context context) {
        if (instance == null && context != null) {
            synchronized (SdkInstanceHolder.class) {
                if (instance == null) instance = new OaidManager(context);
            }
        }
        return instance;
    }
}

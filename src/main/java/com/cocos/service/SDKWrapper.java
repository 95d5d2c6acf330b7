package com.cocos.service;

import android.app.Activity;

/** The game's SDK wrapper: holds the activity that the engine bridges reach by reflection. */
public class SDKWrapper {
    private static final SDKWrapper instance = new SDKWrapper();
    private Activity activity;

    public static SDKWrapper shared() {
        return instance;
    }

    public void init(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}

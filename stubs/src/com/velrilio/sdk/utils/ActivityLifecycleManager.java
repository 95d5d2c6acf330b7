package com.velrilio.sdk.utils;

import android.app.Activity;

/** Stand-in for WindMill's activity lifecycle relay. */
public class ActivityLifecycleManager {
    public interface LifecycleCallback {
        void onCreate(Activity activity);
        void onStart(Activity activity);
        void onResume(Activity activity);
        void onPause(Activity activity);
        void onStop(Activity activity);
        void onDestroy(Activity activity);
    }
}

package com.tapsdk.tapad.group;

import android.app.Activity;
import android.util.Log;

/** Creates the ad natives and asks for the networks' permissions; the last init's config is kept here. */
public class DirichletAdManager {
    private static final DirichletAdManager INSTANCE = new DirichletAdManager();
    static final String TAPADN_MANAGER = "com.tapsdk.tapad.lib_tapadadapter.TapTapADNManagerHolder";

    public volatile DirichletAdConfig dirichletAdConfig;

    public static DirichletAdManager get() {
        return INSTANCE;
    }

    public DirichletAdNative createAdNative(Activity activity) {
        return new DirichletAdNativeImpl(activity);
    }

    /** Needs no init: the TapADN manager asks for its permissions through its static method. */
    public void requestPermissionIfNecessary(Activity activity) {
        try {
            Class.forName(TAPADN_MANAGER).getMethod("requestPermissionIfNecessary", android.content.Context.class)
                    .invoke(null, activity);
        } catch (ReflectiveOperationException | LinkageError e) {
            Log.w("DirichletAD", "permission request skipped, network AD_TAP: " + e);
        }
    }
}

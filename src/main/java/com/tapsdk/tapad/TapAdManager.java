package com.tapsdk.tapad;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the media config TapAdImpl.init accepted. Its init, run on the IO thread, fetches the
 * global config from the ad server.
 */
public final class TapAdManager {
    private static final TapAdManager INSTANCE = new TapAdManager();
    public volatile TapAdConfig tapAdConfig;

    public static TapAdManager get() {
        return INSTANCE;
    }

    public void init(Context context, TapAdConfig config) {
        if (config == null) return;
        ConfigFetcher.SdkInitializerHolder.instance.fetchAsync(config, false).subscribe(new TaskRunner.Callback<GlobalConfig>() {
            @Override
            public void onSuccess(GlobalConfig result) {
            }

            @Override
            public void onError(Exception error) {
            }
        });
    }

    /** The ad loader for a context, on the config init accepted (null before init). */
    public TapAdNative createAdNative(Context context) {
        return new TapAdNativeImpl(context, tapAdConfig);
    }

    /**
     * Asks an activity for the phone-state and location permissions that the media's controller
     * lets the SDK use and that are not granted yet; other contexts cannot ask.
     */
    public void requestPermissionIfNecessary(Context context, boolean includeLocation) {
        if (!(context instanceof Activity)) return;
        TapAdCustomController controller = tapAdConfig == null ? null : tapAdConfig.mCustomController;
        List<String> wanted = new ArrayList<>();
        if (controller == null || controller.isCanUsePhoneState()) wanted.add(Manifest.permission.READ_PHONE_STATE);
        if (includeLocation && (controller == null || controller.isCanUseLocation())) {
            wanted.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        List<String> missing = new ArrayList<>();
        for (String p : wanted) {
            if (context.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) missing.add(p);
        }
        if (!missing.isEmpty()) ((Activity) context).requestPermissions(missing.toArray(new String[0]), 0);
    }
}

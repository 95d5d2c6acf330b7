package com.velrilio.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the WindMill (ToBid) ad SDK's entry: keeps the settings it is given; start always
 * succeeds. Fill is decided per placement by {@link com.velrilio.sdk.reward.WMRewardAd}.
 */
public class WindMillAd {
    private static final WindMillAd INSTANCE = new WindMillAd();
    /**
     * These flags are only stored, and all but personalized and debug are never read back, so none
     * of them changes which ads are served, unlike the real SDK, which hands such settings on to
     * its ad networks.
     */
    private boolean adult, personalized, debug, multiProcess;
    private WindMillUserAgeStatus ageStatus;
    private int userAge;
    private String appId, wxOpenAppId;
    private WMNetworkInitListener networkInitListener;

    public interface WindMillAdInitListener {
        void onInitFailed(int errorCode, String errorMsg);

        void onInitSuccess();
    }

    public static WindMillAd sharedAds() {
        return INSTANCE;
    }

    /**
     * Only logs the activity, unlike the real SDK, which asks the user for runtime permissions
     * here, so this call grants nothing.
     */
    public static void requestPermission(Activity activity) {
        Log.d("WindMillAd", "requestPermission " + activity);
    }

    public void setAdult(boolean adult) { this.adult = adult; }
    public void setPersonalizedAdvertisingOn(boolean on) { this.personalized = on; }
    public void setIsAgeRestrictedUser(WindMillUserAgeStatus status) { this.ageStatus = status; }
    public void setUserAge(int age) { this.userAge = age; }
    public void setDebugEnable(boolean debug) { this.debug = debug; }
    public void setSupportMultiProcess(boolean support) { this.multiProcess = support; }
    public void setWxOpenAppId(String id) { this.wxOpenAppId = id; }
    public void setNetworkInitListener(WMNetworkInitListener listener) { this.networkInitListener = listener; }
    public WMNetworkInitListener getNetworkInitListener() { return networkInitListener; }

    public boolean isPersonalizedAdvertisingOn() { return personalized; }
    public boolean isDebugEnable() { return debug; }
    public WMAdConfig getAdConfig() { return adConfig; }

    private WMAdConfig adConfig;

    public void startWithAppId(Context context, String appId, WMAdConfig config, WindMillAdInitListener listener) {
        this.appId = appId;
        this.adConfig = config;
        listener.onInitSuccess();
    }
}

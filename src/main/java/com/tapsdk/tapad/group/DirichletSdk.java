package com.tapsdk.tapad.group;

import android.content.Context;

import com.tapsdk.tapad.group.config.DirichletSdkImpl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The mediation SDK's entry: init with the media's config, and its version. */
public class DirichletSdk {
    /** The network SDK versions each manager reports as it starts: network -> {sdk, adapter}. */
    public static final Map<AdNetworkType, String[]> thirdSdkVersions = new ConcurrentHashMap<>();

    public interface InitListener {
        void onInitSuccess();

        void onInitFail(int code, String desc);
    }

    public static void init(Context context, DirichletAdConfig config, InitListener listener) {
        DirichletSdkImpl.getInstance().init(context, config, listener);
    }

    public static int getVersion() {
        return 50102003;
    }

    public static void sedThirdSdkVersion(AdNetworkType type, String sdkVersion, String adapterVersion) {
        thirdSdkVersions.put(type, new String[]{sdkVersion, adapterVersion});
    }
}

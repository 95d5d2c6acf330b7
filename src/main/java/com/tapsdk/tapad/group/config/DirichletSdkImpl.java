/*
 * Runs the SDK's start-up once the media calls init. It stores the media's config where the ad
 * manager can read it and fetches the network list through MediationConfigClient. It then turns
 * each NetworkConfig into a MediaConfig and hands it to that network's IAdNetworkManager. A
 * countdown of pending managers and a shared failure flag decide whether the media's InitListener
 * hears success or failure. The network list from the last answer also feeds
 * getMediaGlobalSettingsJson, and getClient exposes the config client only after a complete
 * success.
 */
package com.tapsdk.tapad.group.config;

import android.content.Context;
import android.util.Log;

import com.tapsdk.tapad.AppContextHolder;
import com.tapsdk.tapad.group.AdNetworkType;
import com.tapsdk.tapad.group.DirichletAdConfig;
import com.tapsdk.tapad.group.DirichletAdManager;
import com.tapsdk.tapad.group.DirichletSdk;
import com.tapsdk.tapad.group.IAdIpc;
import com.tapsdk.tapad.group.IAdNetworkManager;
import com.tapsdk.tapad.group.constants.Constants;
import com.tapsdk.tapad.group.http.MediaConfigRequestCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Init: keeps the media's config, asks the config server which networks serve this media, and
 * (on the main thread, once it answers) starts each network's manager, found by class name. Init
 * succeeds once every manager has started; the first one that is missing or fails makes it fail,
 * as does a config exchange that fails.
 */
public class DirichletSdkImpl {
    private static final String TAG = "DirichletAD";
    private static final DirichletSdkImpl INSTANCE = new DirichletSdkImpl();
    /** The network managers, kept under these names for this lookup. */
    public static final Map<AdNetworkType, String> MANAGERS = new EnumMap<>(AdNetworkType.class);

    static {
        MANAGERS.put(AdNetworkType.AD_TAP, "com.tapsdk.tapad.lib_tapadadapter.TapTapADNManagerHolder");
        MANAGERS.put(AdNetworkType.AD_TT, "com.tapsdk.tapad.lib_csjadapter.TapCSJManagerHolder");
        MANAGERS.put(AdNetworkType.AD_GDT, "com.tapsdk.tapad.lib_gdtadapter.TapGDTManagerHolder");
    }

    private volatile DirichletAdConfig config;
    private volatile MediationConfigClient client;
    private volatile boolean initialized;
    /**
     * Replaced wholesale by a config answer and never mutated, so a reader iterating an old list
     * does not see it change. It starts empty, so getMediaGlobalSettingsJson gives an empty object
     * before any answer arrives.
     */
    private volatile List<MediaConfig> networks = new ArrayList<>();

    public static DirichletSdkImpl getInstance() {
        return INSTANCE;
    }

    public DirichletAdConfig getDirichletAdConfig() {
        return config;
    }

    /** The config server of the last init that succeeded, or null before that. */
    public MediationConfigClient getClient() {
        return initialized ? client : null;
    }

    /** The media's global settings that the config server gave its networks, as one JSON object. */
    public JSONObject getMediaGlobalSettingsJson() {
        // Merges every network's settings into one object. When two networks give the same key,
        // put keeps the later network's value. An entry that put rejects is skipped.
        JSONObject json = new JSONObject();
        for (MediaConfig media : networks) {
            for (Map.Entry<String, String> e : media.getMediaGlobalSettings().entrySet()) {
                try {
                    json.put(e.getKey(), e.getValue());
                } catch (JSONException ignore) {
                }
            }
        }
        return json;
    }

    public void init(Context context, DirichletAdConfig adConfig, DirichletSdk.InitListener listener) {
        // Set before anything else, since SettingsInfo reads AppContextHolder.appContext when it
        // is first built. The application context is kept, not the caller's context.
        AppContextHolder.appContext = context.getApplicationContext();
        config = adConfig;
        DirichletAdManager.get().dirichletAdConfig = adConfig;
        // Cleared first, so a repeated init hides the previous client from getClient until this
        // run succeeds.
        initialized = false;
        try {
            // The client's constructor takes the first 32 characters of the media key. A shorter
            // key throws here and is reported through the catch below, like any other setup error.
            client = new MediationConfigClient(adConfig);
            client.mediaConfigs(new MediaConfigRequestCallback.MediaConfigListener() {
                @Override
                public void onSuccess(com.tapsdk.tapad.group.entities.DirichletSdk.MediaConfigResponse configData) {
                    List<MediaConfig> networks = new ArrayList<>();
                    for (com.tapsdk.tapad.group.entities.DirichletSdk.NetworkConfig network : configData.getNetworksList()) {
                        networks.add(new MediaConfig(network));
                    }
                    // Stored before the managers start, so the settings are readable even if init
                    // then fails.
                    DirichletSdkImpl.this.networks = networks;
                    start(context, adConfig, networks, listener);
                }

                @Override
                public void onFail(Exception exception, int code, String message) {
                    fail(listener, "media config: " + code + " " + message);
                }
            });
        } catch (Exception e) {
            fail(listener, "media config: " + e);
        }
    }

    private void start(Context context, DirichletAdConfig adConfig, List<MediaConfig> networks, DirichletSdk.InitListener listener) {
        // An empty answer is treated as a failure: with zero networks the countdown below would
        // start at 0, nothing would decrement it, and no callback would ever fire.
        if (networks.isEmpty()) {
            fail(listener, "no network serves media " + adConfig.mMediaId);
            return;
        }
        // left counts the managers still to report success, and failed lets only the first failure
        // through. With 3 networks, success fires on the third onInitSuccess, and only if no
        // failure was flagged by then.
        AtomicInteger left = new AtomicInteger(networks.size());
        AtomicBoolean failed = new AtomicBoolean();
        for (MediaConfig media : networks) {
            AdNetworkType type = media.getNetworkType();
            IAdNetworkManager manager;
            try {
                // Each manager class is loaded by its name in MANAGERS and built with its no-arg
                // constructor. An adapter library absent from the app therefore shows up here as a
                // reflective or linkage error.
                manager = (IAdNetworkManager) Class.forName(MANAGERS.get(type)).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | LinkageError e) {
                if (failed.compareAndSet(false, true)) {
                    fail(listener, "network " + type + ": manager " + MANAGERS.get(type) + " is not in the build");
                }
                // Leaves start at once, so networks after this one in the list are not started.
                return;
            }
            manager.init(context, media, new IAdIpc.IInitListener() {
                @Override
                public void onInitSuccess() {
                    // Success needs both the countdown at zero and no earlier failure. initialized
                    // turns true only here, which is what makes getClient return the client.
                    if (left.decrementAndGet() == 0 && !failed.get()) {
                        initialized = true;
                        Log.d(TAG, "init success");
                        listener.onInitSuccess();
                    }
                }

                @Override
                public void onInitFail(int code, String message) {
                    // The compare-and-set lets only the first failing network report, whether it
                    // failed to load or failed to start.
                    if (failed.compareAndSet(false, true)) {
                        fail(listener, "network " + type + ": " + code + " " + message);
                    }
                }
            });
        }
    }

    /**
     * Every failure path goes through here, so the media sees Constants.SDK_INIT_ERROR_CODE with
     * the reason as text.
     */
    private static void fail(DirichletSdk.InitListener listener, String message) {
        Log.e(TAG, "init failed, " + message);
        listener.onInitFail(Constants.SDK_INIT_ERROR_CODE, message);
    }
}

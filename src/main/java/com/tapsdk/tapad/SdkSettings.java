package com.tapsdk.tapad;

import android.content.Context;
import android.content.SharedPreferences;

import com.tapsdk.tapad.model.entities.TapAdResp;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's dynamic parameters from the global config (params map and its sync version), kept in
 * the app's preferences so they hold from the start of the next run.
 */
public final class SdkSettings {
    private static final SdkSettings INSTANCE = new SdkSettings();
    public final Map<String, String> dynamicParams = new HashMap<>();
    public volatile long syncVersion;
    /** The experiments carried by the params (SiriusConfigParser, product "adn"). */
    public volatile AdSettings adSettings = AdSettings.DEFAULT;
    private SharedPreferences prefs;

    public static SdkSettings getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        if (prefs != null || context == null) return;
        prefs = context.getSharedPreferences("tapad_sdk_settings", Context.MODE_PRIVATE);
        syncVersion = prefs.getLong("__sync_version", 0);
        synchronized (dynamicParams) {
            for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
                if (!e.getKey().startsWith("__") && e.getValue() instanceof String) {
                    dynamicParams.put(e.getKey(), (String) e.getValue());
                }
            }
        }
        adSettings = SiriusConfigParser.parseConfig(getAllParams(), "adn", null).config.adSettings;
    }

    /** Takes the reply's params when its sync version is newer; true when they were taken. */
    public synchronized boolean applyRemoteConfig(TapAdResp.GlobalConfigResponse response) {
        if (response == null || response.getSyncVersion() <= syncVersion) return false;
        syncVersion = response.getSyncVersion();
        synchronized (dynamicParams) {
            dynamicParams.clear();
            dynamicParams.putAll(response.getParamsMap());
        }
        adSettings = SiriusConfigParser.parseConfig(getAllParams(), "adn", null).config.adSettings;
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit().clear().putLong("__sync_version", syncVersion);
            for (Map.Entry<String, String> e : response.getParamsMap().entrySet()) editor.putString(e.getKey(), e.getValue());
            editor.apply();
        }
        return true;
    }

    public String getParam(String key) {
        synchronized (dynamicParams) {
            return dynamicParams.get(key);
        }
    }

    /** The parameter read as its key says, its default when absent. */
    public <T> T readParam(SdkKey<T> key) {
        return key.parser.parse(getParam(key.key), key.defaultValue);
    }

    public String readRawParam(String key) {
        return getParam(key);
    }

    public Map<String, String> getAllParams() {
        synchronized (dynamicParams) {
            return new HashMap<>(dynamicParams);
        }
    }
}

package com.tapsdk.tapad;

import com.tapsdk.tapad.model.entities.UninstalledAdInfo;

/**
 * Keeps the latest downloaded-but-not-installed ad in the persistent cache ("uninstalled_ad_info"),
 * which InstallAdController drops when it installs.
 */
public final class UninstalledAdRegistry {
    public static void add(UninstalledAdInfo info) throws org.json.JSONException {
        CacheManager.getInstance().put("uninstalled_ad_info", info.toJson().toString(), 2);
    }
}

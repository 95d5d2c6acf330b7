/*
 * Lazily creates one process-wide store on the application context's preferences; the first
 * getAppInstallId call makes a 32-character hex id (a UUID with its four hyphens removed) and
 * saves it, and later calls return it.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** An id for this install of the app, made once and sent with adn_device. */
public final class AppInstallStore {
    private static volatile AppInstallStore instance;
    private final SharedPreferences prefs;

    private AppInstallStore(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences("tapad_app_install", Context.MODE_PRIVATE);
    }

    public static AppInstallStore getInstance(Context context) {
        if (instance == null) {
            synchronized (AppInstallStore.class) {
                if (instance == null) instance = new AppInstallStore(context);
            }
        }
        return instance;
    }

    public synchronized String getAppInstallId() {
        String id = prefs.getString("install_id", null);
        // Only a missing value makes a new id; an empty stored string would be returned as it is.
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("install_id", id).apply();
        }
        return id;
    }
}

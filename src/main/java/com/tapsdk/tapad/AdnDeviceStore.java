/*
 * Keeps one process-wide store on a private preferences file of the application context; reads
 * give an empty string until a non-empty id has been saved, or when no context was ever given.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.content.SharedPreferences;

/** The device id the ad server assigns (adn_did in its replies), kept in the app's preferences. */
public final class AdnDeviceStore {
    private static volatile AdnDeviceStore instance;
    public final Context context;
    private final SharedPreferences prefs;

    private AdnDeviceStore(Context context) {
        this.context = context == null ? null : context.getApplicationContext();
        this.prefs = this.context == null ? null : this.context.getSharedPreferences("tapad_adn_device", Context.MODE_PRIVATE);
    }

    public static AdnDeviceStore getInstance(Context context) {
        // A store made with a null context has no preferences, so the first later call that brings
        // a context replaces it; the second check under the lock keeps two threads from both
        // rebuilding it.
        if (instance == null || (instance.context == null && context != null)) {
            synchronized (AdnDeviceStore.class) {
                if (instance == null || (instance.context == null && context != null)) instance = new AdnDeviceStore(context);
            }
        }
        return instance;
    }

    public String getAdnDeviceId() {
        return prefs == null ? "" : prefs.getString("adn_did", "");
    }

    public void setAdnDeviceId(String adnDeviceId) {
        if (prefs != null && adnDeviceId != null && !adnDeviceId.isEmpty()) {
            prefs.edit().putString("adn_did", adnDeviceId).apply();
        }
    }
}

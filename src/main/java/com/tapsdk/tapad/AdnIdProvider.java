/*
 * Lazily creates one process-wide provider on the application context's preferences; getId returns
 * the stored id, making and saving a random UUID when it is missing or empty, so later calls see
 * the same value.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** This install's own id for the SDK: a random UUID made once and kept in the app's preferences. */
public final class AdnIdProvider {
    private static volatile AdnIdProvider instance;
    private final SharedPreferences prefs;

    private AdnIdProvider(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences("tapad_adn_id", Context.MODE_PRIVATE);
    }

    public static AdnIdProvider get(Context context) {
        if (instance == null) {
            synchronized (AdnIdProvider.class) {
                if (instance == null) instance = new AdnIdProvider(context);
            }
        }
        return instance;
    }

    /**
     * Synchronized so two first calls cannot each make and return a different id.
     */
    public synchronized String getId() {
        String id = prefs.getString("adn_id", null);
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("adn_id", id).apply();
        }
        return id;
    }
}

/*
 * Wraps one SharedPreferences file as a process-wide singleton. init must succeed before
 * getInstance returns non-null, and every write uses apply, so it returns before the data reaches
 * disk.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.content.SharedPreferences;

/** The persisted scope (2) of CacheManager: one SharedPreferences file. */
public final class PersistentStore {
    private static volatile PersistentStore instance;
    public final SharedPreferences prefs;

    private PersistentStore(Context context) {
        // The context is used as given; its application context is not taken.
        this.prefs = context.getSharedPreferences("tapad_local_store", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that concurrent first calls build only one instance. Later calls and null
     * contexts are ignored, so the store stays bound to the first context passed.
     */
    public static synchronized void init(Context context) {
        if (instance == null && context != null) {
            instance = new PersistentStore(context);
        }
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    /**
     * Returns null until init has run with a non-null context; isInitialized tells callers which
     * case they are in.
     */
    public static PersistentStore getInstance() {
        return instance;
    }

    public void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void put(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public void put(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }
}

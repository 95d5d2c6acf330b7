/*
 * Persists id values and read errors in a private SharedPreferences file. It also keeps one GAID
 * value in a static field that every instance shares, and the constructor loads that field from
 * storage while it is still unset.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.content.SharedPreferences;

/** Keeps the advertising ids found (cachedVaid: the GAID) and the last read error across runs. */
public final class OaidManager {
    public static volatile String cachedVaid;

    public static final class Storage {
        private final SharedPreferences prefs;

        Storage(Context context) {
            prefs = context.getApplicationContext().getSharedPreferences("tapad_oaid", Context.MODE_PRIVATE);
        }

        /**
         * Writes use apply, so they return before the disk write finishes.
         */
        public void putString(String key, String value) {
            prefs.edit().putString(key, value).apply();
        }

        public String getString(String key) {
            return prefs.getString(key, null);
        }

        public void recordError(String message) {
            // String.valueOf stores a null message as the text "null" rather than removing the
            // key.
            prefs.edit().putString("last_error", String.valueOf(message)).apply();
        }
    }

    public final Storage storage;

    public OaidManager(Context context) {
        this.storage = new Storage(context);
        // Only a construction that finds the field unset reads storage; a missing stored value
        // leaves it null, so the next instance reads storage again.
        if (cachedVaid == null) cachedVaid = storage.getString("td_c7a3");
    }
}

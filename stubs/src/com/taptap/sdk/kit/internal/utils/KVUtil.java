/*
 * Before TapTapSdk.init, context is null and every call throws NullPointerException; forms without
 * spName use "tap_kv".
 */
package com.taptap.sdk.kit.internal.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.taptap.sdk.core.TapTapSdk;

/** Stand-in for the TapTap SDK kit's key-value store: SharedPreferences of the context given to TapTapSdk.init. */
public class KVUtil {
    private static final String DEFAULT_SP = "tap_kv";

    private static SharedPreferences sp(String spName) {
        return TapTapSdk.context.getSharedPreferences(spName, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String def) {
        return getString(key, def, DEFAULT_SP);
    }

    public static String getString(String key, String def, String spName) {
        return sp(spName).getString(key, def);
    }

    public static void putString(String key, String value) {
        putString(key, value, DEFAULT_SP);
    }

    public static void putString(String key, String value, String spName) {
        sp(spName).edit().putString(key, value).apply();
    }

    public static int getInt(String key, int def, String spName) {
        return sp(spName).getInt(key, def);
    }

    public static void putInt(String key, int value, String spName) {
        sp(spName).edit().putInt(key, value).apply();
    }
}

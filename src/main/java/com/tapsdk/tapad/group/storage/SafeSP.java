/*
 * Wraps one private SharedPreferences file, made by getSP from the app context that
 * AppContextHolder holds, so callers must check getSP for null before using it; each put or remove
 * is its own edit, applied at once.
 */
package com.tapsdk.tapad.group.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.tapsdk.tapad.AppContextHolder;

import java.util.HashSet;
import java.util.Set;

/** A preferences file of the mediation layer; null from getSP before there is an app context. */
public class SafeSP {
    private final SharedPreferences sp;

    private SafeSP(SharedPreferences sp) {
        this.sp = sp;
    }

    public static SafeSP getSP(String name) {
        Context context = AppContextHolder.appContext;
        // Each call makes a new wrapper; Android keeps one preferences object per name in a
        // process, so two wrappers of one name see the same data.
        return context == null ? null : new SafeSP(context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public Set<String> getStringSet(String key, Set<String> defValue) {
        // The copy keeps callers from changing the set the preferences hand back, which Android
        // says must not be modified; a null default with no stored value yields null.
        Set<String> set = sp.getStringSet(key, defValue);
        return set == null ? null : new HashSet<>(set);
    }

    /**
     * apply updates memory at once and writes the disk in the background, so a later get sees the
     * value but a process death right after may lose it.
     */
    public void putStringSet(String key, Set<String> value) { sp.edit().putStringSet(key, value).apply(); }
    public void remove(String key) { sp.edit().remove(key).apply(); }
    public int getInt(String key, int defValue) { return sp.getInt(key, defValue); }
    public void putInt(String key, int value) { sp.edit().putInt(key, value).apply(); }
    public boolean getBoolean(String key, boolean defValue) { return sp.getBoolean(key, defValue); }
    public void putBoolean(String key, boolean value) { sp.edit().putBoolean(key, value).apply(); }
    public String getString(String key, String defValue) { return sp.getString(key, defValue); }
    public void putString(String key, String value) { sp.edit().putString(key, value).apply(); }
}

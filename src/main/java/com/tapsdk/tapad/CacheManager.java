/*
 * Keeps two string-keyed caches behind one synchronized API: scope 1 is a map that lives only in
 * this process, and scope 2 is a map mirrored to a PersistentStore, which initialize loads in
 * full. initialize must run before get, put or remove, and each of them throws
 * IllegalStateException until it has. If the store is not yet initialized, initialize needs
 * AppContextHolder.appContext to be set already. put with a null value is handled as remove, and
 * scope-2 writes go both to the map and, when a store exists, to the store.
 */
package com.tapsdk.tapad;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CacheManager {
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to threads that skip the lock.
     */
    public static volatile CacheManager instance;
    public PersistentStore persistentStore;
    public final HashMap<String, Object> memoryCache = new HashMap<>();
    /**
     * Mirror of the store's entries; scope-2 reads come only from this map, never from the store
     * directly.
     */
    public final HashMap<String, Object> persistentCache = new HashMap<>();
    /**
     * Set last in initialize, after the store's entries are copied, and checked first by get, put
     * and remove.
     */
    public volatile boolean initialized = false;

    @NonNull
    public static CacheManager getInstance() {
        if (instance == null) {
            synchronized (CacheManager.class) {
                if (instance == null) {
                    instance = new CacheManager();
                }
            }
        }
        return instance;
    }

    // Scope 1 is the in-memory cache, scope 2 the persisted cache.
    @Nullable
    public final synchronized Object get(@NonNull String str, @NonNull Class cls, @NonNull int i) {
        if (this.initialized) {
            Object t = null;
            // A scope of 0 reaches throw null, which raises NullPointerException; any scope other
            // than 0, 1 or 2 leaves hashMap null and returns null.
            if (i != 0) {
                int i2 = i - 1;
                HashMap<String, Object> hashMap = null;
                if (i2 != 0) {
                    if (i2 == 1) {
                        hashMap = this.persistentCache;
                    }
                } else {
                    hashMap = this.memoryCache;
                }
                if (hashMap == null) {
                    return null;
                }
                Object obj = hashMap.get(str);
                // A stored value of another type yields null rather than a ClassCastException; for
                // example, an Integer stored under a key and read with String.class returns null.
                if (obj != null && cls.isInstance(obj)) {
                    t = cls.cast(obj);
                    return t;
                }
                return t;
            }
            throw null;
        }
        throw new IllegalStateException("TapCacheManager not initialized. Call initialize() first.");
    }

    public final synchronized void put(@NonNull String str, @Nullable Object obj, @NonNull int i) {
        if (this.initialized) {
            if (obj == null) {
                remove(str, i);
                return;
            }
            if (i != 0) {
                int i2 = i - 1;
                if (i2 != 0) {
                    if (i2 != 1) {
                        return;
                    }
                    this.persistentCache.put(str, obj);
                    PersistentStore store = this.persistentStore;
                    if (store != null) {
                        // Strings, Integers and Longs keep their type in the store; any other
                        // object is written as its toString, so the store holds only its string
                        // form.
                        if (obj instanceof String) {
                            store.put(str, (String) obj);
                            return;
                        } else if (obj instanceof Integer) {
                            store.put(str, ((Integer) obj).intValue());
                            return;
                        } else if (obj instanceof Long) {
                            store.put(str, ((Long) obj).longValue());
                            return;
                        } else {
                            store.put(str, obj.toString());
                            return;
                        }
                    }
                    return;
                }
                this.memoryCache.put(str, obj);
                return;
            }
            throw null;
        }
        throw new IllegalStateException("TapCacheManager not initialized. Call initialize() first.");
    }

    public final synchronized void remove(@NonNull String str, @NonNull int i) {
        if (this.initialized) {
            if (i != 0) {
                int i2 = i - 1;
                if (i2 != 0) {
                    if (i2 != 1) {
                        return;
                    }
                    this.persistentCache.remove(str);
                    PersistentStore store = this.persistentStore;
                    if (store != null) {
                        store.remove(str);
                        return;
                    }
                    return;
                }
                this.memoryCache.remove(str);
                return;
            }
            throw null;
        }
        throw new IllegalStateException("TapCacheManager not initialized. Call initialize() first.");
    }

    public final synchronized void initialize() {
        if (this.initialized) {
            return;
        }
        if (!PersistentStore.isInitialized()) {
            PersistentStore.init(AppContextHolder.appContext);
        }
        PersistentStore store = PersistentStore.getInstance();
        this.persistentStore = store;
        // If getInstance returns null, the persisted map stays empty and scope-2 writes live only
        // in memory for the rest of the process.
        if (store != null) {
            for (Map.Entry entry : (!PersistentStore.isInitialized() ? new ConcurrentHashMap<>() : store.prefs.getAll()).entrySet()) {
                Object value = entry.getValue();
                if (value != null) {
                    this.persistentCache.put((String) entry.getKey(), value);
                }
            }
        }
        this.initialized = true;
        this.persistentCache.size();
    }
}

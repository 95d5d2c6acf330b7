/*
 * Resolves boolean feature flags from experiment values held in CacheManager and records each
 * result in a shared concurrent map.
 */
package com.tapsdk.tapad;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 实验功能控制
 */
public final class ExperimentFlags {
    public static final ConcurrentHashMap<String, Boolean> flags = new ConcurrentHashMap<>();
    /**
     * A cached value above 0 turns the flag on, and 0 or less turns it off; with no value the
     * default is used. In every case the result overwrites the key in flags.
     */
    public static boolean putFlag(String key, boolean defaultValue) {
        boolean enabled = defaultValue;
        Integer experiment = getExperimentValue(key);
        if (experiment != null) {
            enabled = (experiment > 0);
        }
        flags.put(key, enabled);
        return enabled;
    }

    /**
     * Looks up exp_ followed by the id, first with the argument 1 and then with 2, and returns the
     * first non-null result; an empty id or an uninitialised cache gives null, and a null id
     * throws.
     */
    public static Integer getExperimentValue(String experimentId) {
        if (experimentId.isEmpty()) {
            return null;
        }

        CacheManager cacheManager = CacheManager.getInstance();
        if (!cacheManager.initialized) {
            return null;
        }

        String key = "exp_" + experimentId;
        Object value = cacheManager.get(key, Integer.class, 1);
        if (value != null) {
            return (Integer) value;
        }

        value = cacheManager.get(key, Integer.class, 2);
        if (value != null) {
            return (Integer) value;
        }

        return null;
    }
}

package com.tapsdk.tapad;

/** One experiment assignment of the global config ("exp_" + name in CacheManager). */
public final class ExperimentEntry {
    public final String name;
    public final String value;

    public ExperimentEntry(String name, String value) {
        this.name = name == null ? "" : name;
        this.value = value == null ? "" : value;
    }
}

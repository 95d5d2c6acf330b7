package com.tapsdk.tapad;

/** A plugin bundle the config offers: its id, where to get it and its version (VersionStore.checkVersion). */
public final class BundleEntry {
    public final String name;
    public final String url;
    public final long version;

    public BundleEntry(String name, String url, long version) {
        this.name = name;
        this.url = url;
        this.version = version;
    }
}

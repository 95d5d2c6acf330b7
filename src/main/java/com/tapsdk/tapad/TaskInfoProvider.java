package com.tapsdk.tapad;

import com.tapsdk.tapad.model.entities.AdInfo;

/** Finds the ad and ad type behind a download key, for reporting. */
public final class TaskInfoProvider {
    public interface Lookup {
        AdInfo getAdInfo(String key);

        AdType getAdType(String key);
    }

    public final Lookup lookup;

    public TaskInfoProvider(Lookup lookup) {
        this.lookup = lookup;
    }
}

/*
 * Keeps two process-wide maps created once at class load, both keyed by weak references: one from
 * feed ads to registry entries and one from ad info to ad objects.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.TapAdResp.AdObject;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public final class AdCacheRegistry {

    public static final HashMap<WeakReference<TapFeedAd>, WeakReference<AdCacheRegistry>> feedAdRegistry;
    public static final HashMap<WeakReference<AdInfo>, WeakReference<AdObject>> adObjectRegistry;

    static {
        feedAdRegistry = new HashMap<WeakReference<TapFeedAd>, WeakReference<AdCacheRegistry>>();
        adObjectRegistry = new HashMap<WeakReference<AdInfo>, WeakReference<AdObject>>();
    }
}

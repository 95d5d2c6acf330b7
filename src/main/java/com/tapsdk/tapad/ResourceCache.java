/*
 * Holds one shared string-keyed LruCache; because sizeOf is not overridden, each entry counts as
 * one unit toward the 10485760 limit.
 */
package com.tapsdk.tapad;

import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;
import androidx.collection.LruCache;

@RestrictTo({androidx.annotation.RestrictTo.Scope.LIBRARY})
public final class ResourceCache {
    public final LruCache<String, CacheEntry> cache = new LruCache<>(10485760);
    public static final ResourceCache INSTANCE = new ResourceCache();

    @VisibleForTesting
    public ResourceCache() {

    }
}
